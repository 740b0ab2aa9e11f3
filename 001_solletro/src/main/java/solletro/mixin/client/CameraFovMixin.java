/*
 * Rescales getFov's result while the FOV option is in use and the shoulder camera is active.
 */
package solletro.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.camera.ShoulderCameraController;

/** The shoulder camera's FOV takes the place of the FOV option while the camera is on. */
@Mixin(GameRenderer.class)
public abstract class CameraFovMixin {
	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void solletro$cameraFov(Camera camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Double> cir) {
		if (useFovSetting && ShoulderCameraController.isActive()) {
			// Vanilla's result is multiplied by effectiveFov over the option value, so vanilla's
			// other FOV changes keep their ratio; for example, 77 with option 70 and effectiveFov
			// 90 gives 77 * 90 / 70 = 99.
			cir.setReturnValue(cir.getReturnValue() * ShoulderCameraController.effectiveFov()
				/ Minecraft.getInstance().options.fov().get());
		}
	}
}
