/*
 * Wraps the poseRightArm, poseLeftArm and setupAttackAnimation calls inside
 * HumanoidModel.setupAnim. For a PlayerModel, each call runs between ForeignPoseJournal.beginCall,
 * given all of the model's parts, and endCall, which learns whether the call finished. Other
 * humanoid models run the call untouched.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

import solletro.client.render.ForeignPoseJournal;
import solletro.client.render.PlayerModelRoot;

/** Journals what another mod's code changes in place of vanilla's arm and attack poses of a player model. */
@Mixin(HumanoidModel.class)
public abstract class ForeignPoseCallMixin {
	/**
	 * One wrapper covers both arm calls, since they share the same signature.
	 */
	@WrapOperation(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = {
		@At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;poseRightArm(Lnet/minecraft/world/entity/LivingEntity;)V"),
		@At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;poseLeftArm(Lnet/minecraft/world/entity/LivingEntity;)V")
	})
	private void solletro$armPose(HumanoidModel<?> model, LivingEntity entity, Operation<Void> original) {
		solletro$journal(model, () -> original.call(model, entity));
	}

	@WrapOperation(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;setupAttackAnimation(Lnet/minecraft/world/entity/LivingEntity;F)V"))
	private void solletro$attackPose(HumanoidModel<?> model, LivingEntity entity, float age, Operation<Void> original) {
		solletro$journal(model, () -> original.call(model, entity, age));
	}

	@Unique
	private static void solletro$journal(HumanoidModel<?> model, Runnable call) {
		if (!(model instanceof PlayerModel<?> player)) {
			call.run();
			return;
		}
		// beginCall receives every part from PlayerModelRoot.allParts before the wrapped call
		// runs.
		ForeignPoseJournal.beginCall(player, PlayerModelRoot.allParts(player));
		// completed stays false if the call throws; the finally block still calls endCall, so each
		// beginCall is closed, and the exception then carries on.
		boolean completed = false;
		try {
			call.run();
			completed = true;
		} finally {
			ForeignPoseJournal.endCall(completed);
		}
	}
}
