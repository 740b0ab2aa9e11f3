/*
 * Replaces animatePaddle on boat and raft models whenever BoatPaddleAnimation.frame returns a
 * frame for the boat. The paddle then gets the frame's left or right pose, and the vanilla method
 * is cancelled. A null frame leaves vanilla's paddle motion in place.
 */
package solletro.mixin.client;

import net.minecraft.client.model.BoatModel;
import net.minecraft.client.model.RaftModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.render.BoatPaddleAnimation;

/** The paddles of a boat rowed by an animated player follow its paddle animation. */
@Mixin({BoatModel.class, RaftModel.class})
public abstract class BoatPaddleMixin {
	@Inject(method = "animatePaddle", at = @At("HEAD"), cancellable = true)
	private static void solletro$paddle(Boat boat, int side, ModelPart paddle, float partialTick, CallbackInfo ci) {
		BoatPaddleAnimation.Frame frame = BoatPaddleAnimation.frame(boat, partialTick);
		if (frame != null) {
			// Side 0 takes the left pose; any other side value takes the right one.
			BoatPaddleAnimation.apply(paddle, side == 0 ? frame.left() : frame.right());
			ci.cancel();
		}
	}
}
