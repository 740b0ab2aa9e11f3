/*
 * Brackets AbstractContainerScreen.slotClicked. SpatialGuiCompat.beforeClick receives the screen
 * at the head. afterClick receives the screen, slot and click type at the tail, once vanilla has
 * handled the click.
 */
package solletro.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.compat.SpatialGuiCompat;

/** Tells Spatial GUI's panel reach about clicks on a container screen's slots. */
@Mixin(AbstractContainerScreen.class)
public abstract class PanelClickMixin {
	@Inject(method = "slotClicked", at = @At("HEAD"))
	private void solletro$beforeClick(Slot slot, int slotId, int button, ClickType type, CallbackInfo ci) {
		SpatialGuiCompat.beforeClick((AbstractContainerScreen<?>) (Object) this);
	}

	/**
	 * TAIL places this call just before the method's last return, after all of vanilla's click
	 * handling.
	 */
	@Inject(method = "slotClicked", at = @At("TAIL"))
	private void solletro$afterClick(Slot slot, int slotId, int button, ClickType type, CallbackInfo ci) {
		SpatialGuiCompat.afterClick((AbstractContainerScreen<?>) (Object) this, slot, type);
	}
}
