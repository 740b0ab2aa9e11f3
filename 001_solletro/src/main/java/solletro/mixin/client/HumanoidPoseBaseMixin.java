/*
 * Lays down the mod's base player pose inside HumanoidModel.setupAnim, just before its first
 * ModelPart.copyFrom call. For a player model rendering a client player, it fetches the per-frame
 * pose state, opens a ForeignLocomotionFrame over all parts, the root, the body and both legs,
 * runs applyPoseBase inside ForeignPoseJournal.rebase, then closes the frame. The begin, rebase,
 * end order is kept so the frame and journal bracket exactly the mod's changes.
 */
package solletro.mixin.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.BoatRowingPose;
import solletro.client.render.ForeignLocomotionFrame;
import solletro.client.render.ForeignPoseJournal;
import solletro.client.render.PlayerModelRoot;

@Mixin(value = HumanoidModel.class, priority = 100)
public abstract class HumanoidPoseBaseMixin {
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/geom/ModelPart;copyFrom(Lnet/minecraft/client/model/geom/ModelPart;)V", ordinal = 0))
	private void solletro$base(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
		// Nothing is applied while a boat rowing pose is being sampled.
		if (BoatRowingPose.sampling()) return;
		if ((Object) this instanceof PlayerModel<?> model && entity instanceof AbstractClientPlayer player) {
			// ageInTicks minus tickCount leaves the fraction of the current tick, for example
			// 57.25 minus 57 gives 0.25.
			PlayerPoseState state = AvatarRenderStateTracker.stateFor(player, model, ageInTicks - player.tickCount);
			ForeignLocomotionFrame.beginBase(model, PlayerModelRoot.allParts(model), PlayerModelRoot.root(model), model.body, model.leftLeg, model.rightLeg);
			ForeignPoseJournal.rebase(model, () -> PlayerAnimationEngine.applyPoseBase(player, model, state));
			ForeignLocomotionFrame.endBase(model);
		}
	}
}
