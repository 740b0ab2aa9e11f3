package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import solletro.client.camera.ShoulderCameraController;

/** While the free camera is on, the mouse turns the camera around the player instead of the player. */
@Mixin(MouseHandler.class)
public abstract class FreeCameraTurnMixin {
	@WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
	private void solletro$turnFreeCamera(LocalPlayer player, double yaw, double pitch, Operation<Void> original) {
		if (!ShoulderCameraController.turnFreeCamera(yaw, pitch)) original.call(player, yaw, pitch);
	}
}
