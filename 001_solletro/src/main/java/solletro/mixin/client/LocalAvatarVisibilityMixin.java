/*
 * Cancels LevelRenderer.renderEntity for the local player while ShoulderCameraController reports
 * either a transition that hides the player or a camera collision that skips the avatar. Every
 * other entity, and the local player at other times, renders as usual.
 */
package solletro.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.camera.ShoulderCameraController;

/** Leaves the local player out of the world while the shoulder camera is too close to it. */
@Mixin(LevelRenderer.class)
public abstract class LocalAvatarVisibilityMixin {
	@Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
	private void solletro$hideLocalAvatar(Entity entity, double camX, double camY, double camZ, float partialTick,
		PoseStack poseStack, MultiBufferSource buffers, CallbackInfo ci) {
		// Compared by identity with the client's player; the entity test comes first, so the
		// controller is asked only when the local player is the one being drawn.
		if (entity == Minecraft.getInstance().player
			&& (ShoulderCameraController.shouldHideLocalPlayerDuringTransition()
				|| ShoulderCameraController.shouldSkipLocalAvatarForCameraCollision())) {
			ci.cancel();
		}
	}
}
