/*
 * Brackets each level render. At the start it captures camera data and matrices for targeting and
 * opens per-frame state for the spatial GUI and boat paddles. At the end it stores the final view
 * matrices for the spatial GUI layer.
 */
package solletro.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.camera.CameraTargeting;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.render.BoatPaddleAnimation;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void solletro$begin(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
		// Targeting for this frame is computed from the same camera, matrices and partial tick
		// that renderLevel itself receives.
		CameraTargeting.capture(Minecraft.getInstance(), camera.getPosition(), camera.getLookVector(), frustumMatrix, projectionMatrix, deltaTracker.getGameTimeDeltaPartialTick(true));
		SpatialGuiCompat.beginFrame();
		BoatPaddleAnimation.beginFrame();
	}

	@Inject(method = "renderLevel", at = @At("TAIL"))
	private void solletro$view(CallbackInfo ci) {
		// Both matrices are copied into new Matrix4f objects so later changes to RenderSystem's
		// matrices do not alter what was kept.
		SpatialGuiCompat.keepView(new Matrix4f(RenderSystem.getModelViewMatrix()), new Matrix4f(RenderSystem.getProjectionMatrix()));
	}
}
