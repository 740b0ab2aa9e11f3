/*
 * Works out a pitch and a bank tilt for vehicle passengers from the vehicle's vertical velocity
 * and yaw change, at most once per vehicle tick. The state lives in a weak map keyed by the
 * entity, so an entry is dropped with its vehicle. sample interpolates between the previous and
 * current tick by partial tick and returns zero for vehicles never updated. update has to run each
 * tick for the tilt to move.
 */
package solletro.client.animation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PassengerRideDynamics {
    private static final Map<Entity, State> STATES = new WeakHashMap<>();

    private PassengerRideDynamics(){}

    public static void update(Entity vehicle, AnimationLibrary.PassengerAnimation config){
        if(vehicle == null || config == null) return;
        State state = STATES.computeIfAbsent(vehicle, ignored -> new State());
        // Further calls in the same tick are ignored, so several riders can call update without
        // compounding the smoothing.
        if(state.lastTick == vehicle.tickCount) return;

        // Snapshot of the previous tilt, used for interpolation in sample.
        state.previousPitch = state.pitch;
        state.previousBank = state.bank;

        Vec3 velocity = vehicle.getDeltaMovement();
        float horizontalSpeed = (float)velocity.horizontalDistance();
        // Motion ramps from 0 at 65% of the threshold (at least 0.02) to 1 at the threshold: a
        // threshold of 0.2 ramps from 0.13.
        float onset = Math.max(0.02f, config.speedThreshold() * 0.65f);
        float motion = smoothStep(onset,
                Math.max(onset + 0.001f, config.speedThreshold()), horizontalSpeed);
        float rise = smoothStep(0.015f,
                Math.max(0.04f, config.speedThreshold() * 0.5f), (float)Math.abs(velocity.y));
        // Falling gives positive pitch: y -0.5 with sensitivity 2 and tilt 10 gives 10. The clamp
        // is ±tilt, and the result is scaled by rise.
        float targetPitch = Mth.clamp((float)-velocity.y * config.verticalSensitivity()
                        * config.verticalTiltDegrees(), -config.verticalTiltDegrees(),
                config.verticalTiltDegrees()) * rise;

        float yaw = vehicle.getYRot();
        float turnRate = 0f;
        // No turn on the first update or while stationary. wrapDegrees makes 359 to 1 a turn of
        // +2, and changes under 0.2 degrees count as none.
        if(state.yawInitialized && motion > 0f){
            float delta = Mth.wrapDegrees(yaw - state.lastYaw);
            if(Math.abs(delta) >= 0.2f) turnRate = delta * motion;
        }
        // Ease the turn rate toward the new value, decaying faster once turning stops.
        float turnSmoothing = turnRate == 0f ? 0.45f : 0.28f;
        state.turnRate = Mth.lerp(turnSmoothing, state.turnRate, turnRate);
        // Small residual rates snap to zero, so the bank can settle fully.
        if(Math.abs(state.turnRate) < 0.05f) state.turnRate = 0f;
        float targetBank = Mth.clamp(-state.turnRate * config.bankSensitivity(),
                -config.bankDegrees(), config.bankDegrees());
        state.lastYaw = yaw;
        state.yawInitialized = true;

        // tiltResponse is per second and split over 20 ticks; alpha is 1 - e^-rate. A response of
        // 4 gives 0.2 per tick and alpha ≈ 0.181.
        float ratePerTick = Math.max(0.1f, config.tiltResponse()) / 20f;
        float alpha = 1f - (float)Math.exp(-ratePerTick);
        state.pitch = Mth.lerp(alpha, state.pitch, targetPitch);
        state.bank = Mth.lerp(alpha, state.bank, targetBank);
        state.lastTick = vehicle.tickCount;
    }

    public static Tilt sample(Entity vehicle, float partialTick){
        State state = vehicle == null ? null : STATES.get(vehicle);
        if(state == null) return Tilt.ZERO;
        float t = Mth.clamp(partialTick, 0f, 1f);
        return new Tilt(Mth.lerp(t, state.previousPitch, state.pitch),
                Mth.lerp(t, state.previousBank, state.bank));
    }

    public static boolean isTracking(Entity vehicle){
        return vehicle != null && STATES.containsKey(vehicle);
    }

    public static void clear(Entity vehicle){
        if(vehicle != null) STATES.remove(vehicle);
    }

    public record Tilt(float pitch, float bank){
        private static final Tilt ZERO = new Tilt(0f, 0f);
    }

    private static float smoothStep(float edge0, float edge1, float value){
        // Equal or inverted edges become a hard step at edge1.
        if(edge1 <= edge0) return value >= edge1 ? 1f : 0f;
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static final class State {
        /**
         * Minimum value, so the first update never matches tickCount.
         */
        private int lastTick = Integer.MIN_VALUE;
        private boolean yawInitialized;
        private float lastYaw;
        private float previousPitch;
        private float pitch;
        private float previousBank;
        private float bank;
        private float turnRate;
    }
}
