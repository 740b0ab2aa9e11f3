/*
 * Calls UpdateNotification.render at the tail of ToastComponent.render, with the component's
 * Minecraft instance and the same GuiGraphics, so it is drawn after the vanilla toasts of each
 * frame.
 */
package solletro.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.update.UpdateNotification;

/** Draws the update toast with the game's toasts, over the GUI and any screen. */
@Mixin(ToastComponent.class)
public abstract class UpdateToastMixin {
	/**
	 * Shadow of the component's final client field, passed on to UpdateNotification.render.
	 */
	@Shadow @Final private Minecraft minecraft;

	@Inject(method = "render", at = @At("TAIL"))
	private void solletro$updateToast(GuiGraphics graphics, CallbackInfo ci) {
		UpdateNotification.render(minecraft, graphics);
	}
}
