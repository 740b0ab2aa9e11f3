/*
 * While the shoulder camera is active, armor is drawn with a translucent entity render type
 * instead of the cutout no-cull type.
 */
package solletro.mixin.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.camera.ShoulderCameraController;

@Mixin(RenderType.class)
public abstract class RenderTypesMixin {
	@Inject(method = "armorCutoutNoCull", at = @At("HEAD"), cancellable = true)
	private static void solletro$armor(ResourceLocation texture, CallbackInfoReturnable<RenderType> cir) {
		if (ShoulderCameraController.isActive()) {
			// Setting a return value on this cancellable hook skips the vanilla method body.
			cir.setReturnValue(RenderType.entityTranslucent(texture));
		}
	}
}
