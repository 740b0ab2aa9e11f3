/*
 * After the targeted inventory renderer draws its in-world panel, SpatialGuiCompat draws the hand
 * on top of it. With require = 0 and @Pseudo, nothing fails when the target class is absent.
 */
package solletro.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.compat.SpatialGuiCompat;

@Pseudo
@Mixin(targets = "org.tastytrash.spatialGUI.render.InventoryRenderer", remap = false)
public abstract class SpatialGuiInventoryRendererMixin {
	@Inject(method = "renderInWorld", at = @At("TAIL"), remap = false, require = 0)
	private void solletro$drawHandOverPanel(PoseStack matrices, CallbackInfo ci) {
		SpatialGuiCompat.drawHandOverPanel();
	}
}
