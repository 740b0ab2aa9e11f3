/*
 * Turns camera yaw into a body yaw using three states. IDLE waits for the camera to move. TRACKING
 * makes the body follow the camera one to one, or blends over 0.08 s after a finished animation,
 * and weights a left or right clip by how far the body has turned compared with
 * `settings.reference()`. Once the camera has been still for about 0.05 s, ANIMATING plays that
 * clip to its end with the body frozen, and tracking restarts if the camera drifted meanwhile.
 * `reset` seeds every angle and clears the clip.
 */
package solletro.client.animation;

import org.joml.Vector3f;

/** Private body orientation that follows the real camera and authors its own return to target. */
final class CameraTurnInPlace {
    private static final double INPUT_GAP_SECONDS = 0.05D; // well above a 30 FPS frame interval
    private static final float RETARGET_SECONDS = 0.08f;   // also the update() retargeting boundary
    private static final float ANGLE_EPSILON = 0.001f;

    private enum State { IDLE, TRACKING, ANIMATING }

    private State state = State.IDLE;
    private float previousLook, targetYaw, bodyYaw, trackingStartYaw, time, strength, retargetTime;
    private double lastMotionTime;
    private boolean retargeting;
    private AnimationLibrary.Clip clip, addition;

    void reset(float renderedYaw, float lookYaw, double seconds) {
        state = State.IDLE;
        previousLook = lookYaw;
        trackingStartYaw = renderedYaw; // hypothetical zero-length handoff anchor
        bodyYaw = renderedYaw;
        // The target is the body yaw plus the shortest signed difference, so it starts within 180
        // degrees of the body.
        targetYaw = renderedYaw + wrap(lookYaw - renderedYaw);
        lastMotionTime = seconds;
        retargetTime = 0;
        strength = 0;
        time = 0;
        retargeting = false;
        clip = null;
        addition = null;
    }

    float update(float lookYaw, double seconds, float dt, TurnInPlaceController.Settings settings) {
        // The wrapped frame-to-frame change is added to the target, so crossing ±180 causes no
        // jump: a look going from 179 to -179 gives wrap(-358), which is 2.
        float delta = wrap(lookYaw - previousLook);
        previousLook = lookYaw;
        targetYaw += delta;
        boolean moved = Math.abs(delta) > 1.0e-6f;
        if (moved) lastMotionTime = seconds;

        if (state == State.ANIMATING) {
            // While animating, camera motion only moves `targetYaw`; the body yaw stays fixed
            // until the clip ends.
            time = Math.min(clip.length(), time + dt);
            if (time < clip.length()) return bodyYaw;
            clip = null;
            strength = 0;
            state = State.IDLE;
            if (Math.abs(wrap(targetYaw - bodyYaw)) > ANGLE_EPSILON) beginTracking(true);
            return bodyYaw;
        }

        if (state == State.IDLE) {
            if (!moved) return bodyYaw;
            beginTracking(false); // start before rendering the camera's first degrees
        }

        if (retargeting) {
            retargetTime = Math.min(RETARGET_SECONDS, retargetTime + dt);
            float t = retargetTime / RETARGET_SECONDS;
            // For t = 0.25 the blend is 0.15625, and for t = 0.5 it is 0.5.
            float blend = t * t * (3 - 2 * t); // smoothstep basis keeps derivative zero here
            bodyYaw = trackingStartYaw + wrap(targetYaw - trackingStartYaw) * blend;
            retargeting = retargetTime < RETARGET_SECONDS;
        } else {
            bodyYaw = targetYaw; // 1:1, no velocity smoothing or interpolation delay
        }

        float displacement = bodyYaw - trackingStartYaw;
        // A displacement of -30 with a reference of 60 gives strength 0.5 and picks the left clip.
        strength = Math.clamp(Math.abs(displacement / settings.reference()), 0, 1);
        clip = displacement < 0 ? settings.left() : settings.right();
        addition = displacement < 0 ? settings.leftAdd() : settings.rightAdd();
        time = 0; // strength tracks the current camera offset with no phase jump

        // Settles only when no blend is running and the camera has been still for about 0.05 s.
        if (!retargeting && !moved && seconds - lastMotionTime >= 0.0499999) {
            if (strength > 0) {
                state = State.ANIMATING; // separate start animation owns its lift and return
            } else {
                state = State.IDLE;
                clip = null;
            }
        }
        return bodyYaw;
    }

    private void beginTracking(boolean interpolate) {
        state = State.TRACKING;
        trackingStartYaw = bodyYaw;
        // Rewraps the target relative to the body, so a later blend takes the short way around.
        targetYaw = bodyYaw + wrap(targetYaw - bodyYaw);
        retargetTime = 0;
        strength = 0; // current camera-derived contribution
        time = 0;
        retargeting = interpolate;
    }

    AnimationLibrary.Pose sample(String bone) {
        // Identity, that is zero offsets and unit scale, whenever there is no clip or zero
        // strength.
        if (clip == null || strength == 0) return AnimationLibrary.Pose.identity();
        AnimationLibrary.Pose pose = TurnInPlaceController.sampleAuthored(clip, addition, bone, time);
        return new AnimationLibrary.Pose(
                new Vector3f(pose.position()).mul(strength),
                new Vector3f(pose.rotation()).mul(strength),
                new Vector3f(1).lerp(pose.scale(), strength));
    }

    boolean active() {
        return clip != null && strength > 0;
    }

    /**
     * Maps any angle into [-180, 180). For example, 190 becomes -170, and -540 becomes -180
     * through Java's sign-keeping `%`.
     */
    private static float wrap(float degrees) {
        float result = degrees % 360f;
        if (result >= 180f) result -= 360f;
        if (result < -180f) result += 360f;
        return result;
    }
}
