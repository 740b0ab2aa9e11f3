/*
 * Tilts the model when its horizontal travel direction changes. Call tick once per game tick with
 * velocity and yaw. It keeps a smoothed travel direction, measures how far the current unit
 * direction has moved from it in the model's own frame, and eases pitch and roll toward clamped
 * targets. pitch and roll blend the previous and current tick values for rendering. Gaps,
 * non-finite input or a disallowed tick zero all tilt.
 */
package solletro.client.animation;

import net.minecraft.util.Mth;

/**
 * Tilts the model in response to changes of horizontal travel direction: sideways changes roll
 * it, forward/backward changes pitch it. The response is scaled by speed, limited to a few
 * degrees and damped towards its target each tick.
 */
final class DirectionChangeController {
    private static final float MIN_SPEED = 0.04F;
    private static final float MAX_DEGREES = 3.0F;

    private int lastTick = Integer.MIN_VALUE;
    private int slowTicks;
    private boolean tracking;
    private float travelX;
    private float travelZ;
    private float previousPitch;
    private float pitch;
    private float previousRoll;
    private float roll;

    void tick(int gameTick, double velocityX, double velocityZ, float yaw, boolean allowed) {
        if (gameTick == lastTick) return;
        // Skipped covers the first call, a tick counter that went backwards, or a gap of more than
        // two ticks, so one missed tick is tolerated; anything longer resets instead of comparing
        // against a stale direction.
        boolean skipped = lastTick == Integer.MIN_VALUE || gameTick < lastTick
                || (long) gameTick - lastTick > 2L;
        lastTick = gameTick;
        if (!allowed || skipped || !Double.isFinite(velocityX) || !Double.isFinite(velocityZ)
                || !Float.isFinite(yaw)) {
            reset();
            return;
        }

        // Snapshot before updating so partialTick interpolation spans exactly one tick.
        previousPitch = pitch;
        previousRoll = roll;
        double horizontal = Math.hypot(velocityX, velocityZ);
        float targetPitch = 0.0F;
        float targetRoll = 0.0F;
        // Below MIN_SPEED the targets stay zero and the tilt eases back to level; above it,
        // dividing by horizontal cannot divide by zero.
        if (horizontal >= MIN_SPEED) {
            float currentX = (float) (velocityX / horizontal);
            float currentZ = (float) (velocityZ / horizontal);
            // The first fast tick only seeds the travel direction and produces no tilt.
            if (tracking) {
                float worldX = currentX - travelX;
                float worldZ = currentZ - travelZ;
                float radians = yaw * Mth.DEG_TO_RAD;
                float sin = Mth.sin(radians);
                float cos = Mth.cos(radians);
                // Rotates the world-space direction change by yaw. Example: yaw 0, turning from +Z
                // to +X gives worldX 1, worldZ -1, so localSide 1 and localForward -1; at speed
                // 0.1, speedRatio is about 0.465, so roll is about -2.33 and pitch about 2.33
                // degrees.
                float localSide = worldX * cos + worldZ * sin;
                float localForward = -worldX * sin + worldZ * cos;
                float speedRatio = Mth.clamp((float) horizontal / 0.215F, 0.0F, 1.0F);
                targetRoll = Mth.clamp(-localSide * 5.0F * speedRatio, -MAX_DEGREES, MAX_DEGREES);
                targetPitch = Mth.clamp(-localForward * 5.0F * speedRatio, -MAX_DEGREES,
                        MAX_DEGREES);
            } else {
                travelX = currentX;
                travelZ = currentZ;
                tracking = true;
            }
            // Moves 45% toward the current direction each tick, so a steady turn keeps a lag and a
            // lasting tilt, while a held direction decays the difference to zero.
            travelX = Mth.lerp(0.45F, travelX, currentX);
            travelZ = Mth.lerp(0.45F, travelZ, currentZ);
            slowTicks = 0;
        } else if (++slowTicks > 3) {
            tracking = false;
        }

        pitch = approach(pitch, targetPitch);
        roll = approach(roll, targetRoll);
    }

    /**
     * Moves 40% of the way per tick, so 3 heading to 0 goes 1.8, 1.08, and values under 0.001 snap
     * to exactly zero.
     */
    private static float approach(float current, float target) {
        float smoothed = Mth.lerp(0.4F, current, target);
        return Math.abs(smoothed) < 0.001F ? 0.0F : smoothed;
    }

    float pitch(float partialTick) {
        return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousPitch, pitch);
    }

    float roll(float partialTick) {
        return Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), previousRoll, roll);
    }

    /**
     * The travel direction and lastTick are kept; clearing tracking makes the next fast tick
     * reseed the direction.
     */
    private void reset() {
        tracking = false;
        slowTicks = 0;
        roll = previousRoll = pitch = previousPitch = 0.0F;
    }
}
