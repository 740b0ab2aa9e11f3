/*
 * Wraps four steps of LivingEntityRenderer.render, each finding the render state through
 * solletro$state. setupRotations gets the state's bodyRot. setupAnim gets the state's yRot as head
 * yaw and then pushes the root bone onto the pose stack. renderToBuffer draws with the avatar-fade
 * tint and hands the model and arm to SpatialGuiCompat. An extra popPose undoes the root push.
 * When solletro$state returns null, each step keeps vanilla's arguments, so non-players render
 * unchanged.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerPoseState;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.PlayerModelRoot;

/**
 * Draws a player from its render state: the body turned by the state's body rotation, the head by the state's look,
 * the model and its layers under the root bone, the model tinted by the avatar fade and kept for Spatial GUI's hand
 * over the panel.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class AvatarModelRenderMixin {
	/**
	 * Full render descriptor shared by all four injectors, so they all target the same overload.
	 */
	@Unique
	private static final String RENDER = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

	/**
	 * The renderer's own model; solletro$state tests this field, not a call argument, to decide
	 * whether the entity is drawn with a PlayerModel.
	 */
	@Shadow protected EntityModel<?> model;

	@WrapOperation(method = RENDER, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;setupRotations(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V"))
	private void solletro$bodyRotation(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, PoseStack pose, float bob,
		float bodyRot, float partialTick, float scale, Operation<Void> original) {
		PlayerPoseState state = solletro$state(entity, partialTick);
		// Only the body rotation argument is swapped; bob, partial tick and scale pass through,
		// and a null state keeps vanilla's bodyRot.
		original.call(renderer, entity, pose, bob, state == null ? bodyRot : state.bodyRot, partialTick, scale);
	}

	/**
	 * ordinal = 1 selects the second float argument of render, the partial tick, since the first
	 * float is the yaw.
	 */
	@WrapOperation(method = RENDER, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V"))
	private void solletro$look(EntityModel<Entity> posed, Entity entity, float walk, float amount, float age, float yaw,
		float pitch, Operation<Void> original, @Local(argsOnly = true) PoseStack pose,
		@Local(argsOnly = true, ordinal = 1) float partialTick) {
		PlayerPoseState state = solletro$state(entity, partialTick);
		original.call(posed, entity, walk, amount, age, state == null ? yaw : state.yRot, pitch);
		// The push happens only when a state exists, and solletro$popRoot pops only under the same
		// null test, so the two lookups must agree for the pose stack to stay balanced.
		if (state != null) PlayerModelRoot.push((PlayerModel<?>) model, pose);
	}

	@WrapOperation(method = RENDER, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"))
	private void solletro$draw(EntityModel<?> drawn, PoseStack pose, VertexConsumer buffer, int light, int overlay, int color,
		Operation<Void> original, @Local(argsOnly = true) LivingEntity entity,
		@Local(argsOnly = true, ordinal = 1) float partialTick) {
		PlayerPoseState state = solletro$state(entity, partialTick);
		if (state == null) {
			original.call(drawn, pose, buffer, light, overlay, color);
			return;
		}
		// The vanilla colour passes through applyLocalAvatarRenderAlpha once, and that same tint
		// goes to both the kept model and the real draw so they match.
		int tint = AvatarRenderStateTracker.applyLocalAvatarRenderAlpha(color);
		// keepModel runs before the draw and keepArm after it. The casts hold because a non-null
		// state means the entity is an AbstractClientPlayer and the renderer's model, drawn here,
		// is a PlayerModel.
		SpatialGuiCompat.keepModel(drawn, state, pose, light, overlay, tint);
		original.call(drawn, pose, buffer, light, overlay, tint);
		SpatialGuiCompat.keepArm((AbstractClientPlayer) entity, (PlayerModel<?>) drawn, state);
	}

	/**
	 * Matches every popPose call in render; before each one, an extra pop removes the root bone
	 * pushed in solletro$look.
	 */
	@Inject(method = RENDER, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
	private void solletro$popRoot(LivingEntity entity, float yaw, float partialTick, PoseStack pose,
		MultiBufferSource buffers, int light, CallbackInfo ci) {
		if (solletro$state(entity, partialTick) != null) pose.popPose();
	}

	/** The render state of a player drawn with a player model, or null. */
	@Unique
	private PlayerPoseState solletro$state(Entity entity, float partialTick) {
		// Both tests are needed: a player drawn with a non-player model, or any non-player entity,
		// gets null and is left to vanilla.
		return entity instanceof AbstractClientPlayer player && model instanceof PlayerModel<?> playerModel
			? AvatarRenderStateTracker.stateFor(player, playerModel, partialTick) : null;
	}
}
