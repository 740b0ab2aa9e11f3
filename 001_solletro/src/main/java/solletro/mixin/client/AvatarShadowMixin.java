/*
 * Wraps EntityRenderDispatcher.renderShadow in a push and pop of the pose stack. For a client
 * player it translates by SpatialGuiCompat.shadowShift of the player's render state, when that
 * shift is non-null. The head push and return pop always pair, so non-players and null shifts
 * leave the stack as it was.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.compat.SpatialGuiCompat;
import solletro.client.render.AvatarRenderStateTracker;

/** The local player's shadow follows the steps it takes toward a Spatial GUI panel. */
@Mixin(EntityRenderDispatcher.class)
public abstract class AvatarShadowMixin {
	/**
	 * ordinal = 1 picks the second float argument of renderShadow as the partial tick.
	 */
	@Inject(method = "renderShadow", at = @At("HEAD"))
	private static void solletro$shiftShadow(CallbackInfo ci, @Local(argsOnly = true) PoseStack pose,
		@Local(argsOnly = true) Entity entity, @Local(argsOnly = true, ordinal = 1) float partialTick) {
		// The player's renderer comes from the dispatcher and is cast to PlayerRenderer to reach
		// the model that stateFor needs.
		Vec3 shift = entity instanceof AbstractClientPlayer player ? SpatialGuiCompat.shadowShift(AvatarRenderStateTracker
			.stateFor(player, ((PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)).getModel(),
				partialTick)) : null;
		// Pushed unconditionally, to match the unconditional pop in solletro$endShadow.
		pose.pushPose();
		if (shift != null) pose.translate(shift.x, shift.y, shift.z);
	}

	@Inject(method = "renderShadow", at = @At("RETURN"))
	private static void solletro$endShadow(CallbackInfo ci, @Local(argsOnly = true) PoseStack pose) {
		pose.popPose();
	}
}
