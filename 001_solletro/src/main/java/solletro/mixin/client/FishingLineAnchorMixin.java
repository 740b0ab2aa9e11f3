/*
 * Replaces getPlayerHandPos with FishingRodAnchor.sample for client players whenever the sample
 * yields a point. Otherwise, including for Player instances that are not AbstractClientPlayer,
 * vanilla works out the hand position.
 */
package solletro.mixin.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.render.FishingRodAnchor;

/** A cast line leaves from the tip of the rod the player is seen holding. */
@Mixin(FishingHookRenderer.class)
public abstract class FishingLineAnchorMixin {
	@Inject(method = "getPlayerHandPos", at = @At("HEAD"), cancellable = true)
	private void solletro$rodTip(Player player, float swing, float partialTick, CallbackInfoReturnable<Vec3> cir) {
		Vec3 tip = player instanceof AbstractClientPlayer avatar ? FishingRodAnchor.sample(avatar, partialTick) : null;
		// A null sample leaves the callback uncancelled, so vanilla's computation of the hand
		// position runs as usual.
		if (tip != null) cir.setReturnValue(tip);
	}
}
