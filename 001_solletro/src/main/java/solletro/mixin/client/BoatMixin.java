/*
 * After each boat tick, advances the paddle animation for that boat, but only when the boat's
 * level is client-side.
 */
package solletro.mixin.client;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.render.BoatPaddleAnimation;

@Mixin(Boat.class)
public abstract class BoatMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void solletro$tick(CallbackInfo callback) {
        Boat boat = (Boat) (Object) this;
        if (boat.level().isClientSide) {
            BoatPaddleAnimation.tick(boat);
        }
    }
}
