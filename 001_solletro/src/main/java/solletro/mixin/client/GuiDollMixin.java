/*
 * Brackets renderEntityInInventory with enterGuiDoll at its head and leaveGuiDoll at its return.
 * AvatarRenderStateTracker can then tell that a doll is being drawn, which AvatarRenderMixin
 * checks through inGuiDoll to skip its world-only steps.
 */
package solletro.mixin.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.render.AvatarRenderStateTracker;

/** Marks the entities drawn as a doll in a screen (the inventory's player). */
@Mixin(InventoryScreen.class)
public abstract class GuiDollMixin {
	@Inject(method = "renderEntityInInventory", at = @At("HEAD"))
	private static void solletro$enterDoll(CallbackInfo ci) {
		AvatarRenderStateTracker.enterGuiDoll();
	}

	/**
	 * RETURN matches each return of the method, so every normal exit clears the doll mark.
	 */
	@Inject(method = "renderEntityInInventory", at = @At("RETURN"))
	private static void solletro$leaveDoll(CallbackInfo ci) {
		AvatarRenderStateTracker.leaveGuiDoll();
	}
}
