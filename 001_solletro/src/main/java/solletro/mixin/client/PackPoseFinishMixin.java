/*
 * After setupAnim has posed a player model, this builds the player's pose state from the render
 * tracker and hands model and state to PlayerAnimationEngine.finishExternalPose for the last
 * adjustments. Entities that are not client players are left alone.
 */
package solletro.mixin.client;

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

@Mixin(value = PlayerModel.class, priority = 3000)
public abstract class PackPoseFinishMixin {
	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
	private void solletro$finishPack(
		LivingEntity entity,
		float walk,
		float amount,
		float age,
		float yaw,
		float pitch,
		CallbackInfo ci
	) {
		if (!(entity instanceof AbstractClientPlayer player)) {
			return;
		}

		PlayerModel<?> model = (PlayerModel<?>) (Object) this;
		// age minus tickCount leaves the partial tick. For example, an age of 105.25 with
		// tickCount 105 gives 0.25.
		PlayerPoseState state = AvatarRenderStateTracker.stateFor(player, model, age - player.tickCount);
		PlayerAnimationEngine.finishExternalPose(player, model, state);
	}
}
