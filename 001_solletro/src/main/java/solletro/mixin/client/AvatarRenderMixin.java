/*
 * Hooks PlayerRenderer at five points. At the head of render it fills the player's render state in
 * a fixed order; the clock, the body-rotation blend and stationary turning are skipped while a GUI
 * doll is drawn. At return it ends the fishing-line frame and the local avatar render.
 * getRenderOffset is reworked through the state's crouch amount. setupRotations sees a zero swim
 * amount while custom swimming runs. renderHand runs inside FirstPersonHandRender.run.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.compat.TouchMotionBridge;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.FirstPersonHandRender;
import solletro.client.render.FishingRodLines;

/**
 * Prepares each player's render state before the player is drawn (render clock, body rotation, turn in place, shown
 * hand item, Touch & Motion frame, avatar fade, fishing line frame), moves the avatar by the blended crouch and the
 * boat seat, leaves vanilla's swim tilt to custom swimming, and marks the first-person hand pass.
 */
@Mixin(PlayerRenderer.class)
public abstract class AvatarRenderMixin {
	@Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"))
	private void solletro$beginAvatar(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose,
		MultiBufferSource buffers, int light, CallbackInfo ci) {
		// The cast through Object reaches the renderer this mixin is applied to.
		PlayerRenderer renderer = (PlayerRenderer) (Object) this;
		// captureTime runs before stateFor looks the state up below; doll renders skip it,
		// together with the two world-only steps that follow.
		if (!AvatarRenderStateTracker.inGuiDoll()) AvatarRenderStateTracker.captureTime(player, partialTick);
		PlayerPoseState state = AvatarRenderStateTracker.stateFor(player, renderer.getModel(), partialTick);
		if (!AvatarRenderStateTracker.inGuiDoll()) {
			AvatarRenderStateTracker.applyBodyRotationBlend(player, state, partialTick);
			PlayerAnimationEngine.prepareStationaryTurning(player, state, partialTick);
		}
		// These four calls run for dolls too; beginLocalAvatarRender pairs with
		// endLocalAvatarRender in solletro$endAvatar.
		SpatialGuiCompat.showHand(player, state);
		TouchMotionBridge.capture(state, renderer.getModel());
		AvatarRenderStateTracker.beginLocalAvatarRender(state);
		// FishingRodLines gets the pose matrix as it stands before render itself changes it, plus
		// the render offset; beginAvatar pairs with endAvatar at return.
		FishingRodLines.beginAvatar(state, pose.last().pose(), renderer.getRenderOffset(player, partialTick));
	}

	@Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("RETURN"))
	private void solletro$endAvatar(CallbackInfo ci) {
		// Ends in the reverse order of the begins: fishing lines first, then the local avatar
		// render.
		FishingRodLines.endAvatar();
		AvatarRenderStateTracker.endLocalAvatarRender();
	}

	@Inject(method = "getRenderOffset(Lnet/minecraft/client/player/AbstractClientPlayer;F)Lnet/minecraft/world/phys/Vec3;", at = @At("RETURN"), cancellable = true)
	private void solletro$crouchOffset(AbstractClientPlayer player, float partialTick, CallbackInfoReturnable<Vec3> cir) {
		// Runs after vanilla has computed the offset. The crouch amount is stored in the state
		// first, so crouchRenderOffset can use it when reworking vanilla's returned Vec3.
		PlayerPoseState state = AvatarRenderStateTracker.stateFor(player, ((PlayerRenderer) (Object) this).getModel(), partialTick);
		AvatarRenderStateTracker.setCrouchAmount(state, PlayerAnimationEngine.crouchRenderAmount(player, partialTick));
		cir.setReturnValue(AvatarRenderStateTracker.crouchRenderOffset(state, cir.getReturnValue()));
	}

	@ModifyExpressionValue(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;getSwimAmount(F)F"))
	private float solletro$customSwimming(float swimAmount, @Local(argsOnly = true) AbstractClientPlayer player) {
		// hasCustomSwimming is checked first and short-circuits the per-player test; a zero swim
		// amount keeps vanilla's setupRotations from applying its swim tilt, and otherwise
		// vanilla's value passes through.
		return PlayerAnimationEngine.hasCustomSwimming() && PlayerAnimationEngine.isCustomSwimmingActive(player) ? 0.0F : swimAmount;
	}

	@WrapMethod(method = "renderHand")
	private void solletro$firstPersonHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
		ModelPart arm, ModelPart sleeve, Operation<Void> original) {
		// WrapMethod wraps the whole renderHand body, so the vanilla arm draw runs as the Runnable
		// given to FirstPersonHandRender.run.
		FirstPersonHandRender.run(() -> original.call(pose, buffers, light, player, arm, sleeve));
	}
}
