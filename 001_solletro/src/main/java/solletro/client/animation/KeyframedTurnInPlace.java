/*
 * Turns body yaw toward look yaw using keyframed turn clips. Look input starts a gesture; once the
 * look settles, or the turn is large enough, one turn clip plays, or two for large turns split 48%
 * then the rest. While a clip runs, bodyYaw eases from startYaw to targetYaw. update is called per
 * frame with dt and returns body yaw, and sample gives bone poses scaled by a strength derived
 * from turn size. reset must precede the first update to seed the yaw state.
 */
package solletro.client.animation;

import java.util.HashMap;
import java.util.Map;

final class KeyframedTurnInPlace {
    private static final String[] BONES = {"left_leg", "right_leg", "left_arm", "right_arm", "body", "head"};
    /**
     * Bone poses captured when a clip begins. sample cross-fades from these during the entry
     * window.
     */
    private final java.util.Map<String, AnimationLibrary.Pose> from = new java.util.HashMap<>();
    private static final float QUIET_SECONDS = 0.12F;
    private static final float FIRST_BODY_SECONDS = 0.36F;
    private static final float SECOND_BODY_SECONDS = 0.30F;
    private static final float FIRST_ENTRY_SECONDS = 0.10F;
    private static final float SECOND_ENTRY_SECONDS = 0.06F;
    private static final float SECOND_PLAYBACK_RATE = 1.4F;
    private static final float REVERSAL_DEGREES = 3.0F;
    private static final float FIRST_TURN_SHARE = 0.48F;
    /**
     * Cap on blend strength (4/3), so big turns exaggerate the authored clip by at most a third.
     */
    private static final double MAX_BLEND = 1.33333333333;
    private static final float BLEND_RESPONSE_SECONDS = 0.04F;
    private static final float MAX_COLLECTION_SECONDS = 0.30F;

    private float now;
    private float gestureTime;
    private float lastMotion;
    private float bodyYaw;
    private float previousLook;
    private float lookTarget;
    private float originYaw;
    private float gestureDirection;
    private float reverseDistance;
    private float restartSince;
    private float largeSince;
    private float startYaw;
    private float targetYaw;
    private float time;
    private float strength;
    private float playbackRate;
    private float bodyDuration;
    private float entryDuration;
    private int turns;
    private boolean gesture;
    private boolean stopped;
    private boolean twoTurns;
    private boolean restartPending;
    private AnimationLibrary.Clip clip;
    private AnimationLibrary.Clip addition;

    void reset(float renderedYaw, float lookYaw) {
        targetYaw = startYaw = originYaw = bodyYaw = renderedYaw;
        previousLook = lookYaw;
        // Keeps lookTarget unwrapped near the body. For example, rendered 350 and look 10 give
        // wrap(-340)=20, so lookTarget is 370.
        lookTarget = renderedYaw + wrap(lookYaw - renderedYaw);
        restartSince = strength = time = reverseDistance = gestureTime = now = 0.0F;
        // NaN marks "not currently large" for the collection timer.
        largeSince = Float.NaN;
        playbackRate = 1.0F;
        bodyDuration = FIRST_BODY_SECONDS;
        entryDuration = FIRST_ENTRY_SECONDS;
        // Negative infinity makes any gesture count as stopped until real motion is recorded.
        lastMotion = Float.NEGATIVE_INFINITY;
        turns = 0;
        restartPending = twoTurns = stopped = gesture = false;
        clip = addition = null;
        from.clear();
    }

    float update(float lookYaw, float dt, boolean action,
            TurnInPlaceController.Settings settings) {
        now += dt;
        // Wrapping makes crossing the ±180 seam a small step: going from 179 to -179 gives 2, not
        // -358.
        float input = wrap(lookYaw - previousLook);
        previousLook = lookYaw;
        lookTarget += input;
        if (Math.abs(input) > 1.0e-6F) {
            // Completed means every planned turn has finished and no clip is running.
            boolean completed = clip == null && (turns == 2 || turns == 1 && !twoTurns);
            if (!gesture || completed || clip == null && turns == 0 && stopped) {
                startGesture(Math.signum(input), now);
            }
            // Accumulates only input opposite the gesture direction. Any forward input resets it
            // to zero.
            reverseDistance = gesture && input * gestureDirection < 0.0F ? reverseDistance + input : 0.0F;
            // A 3-degree reversal, or look input after the final clip has started, requests a
            // restart. While a clip runs, the restart is deferred and its request time is kept.
            if (Math.abs(reverseDistance) >= REVERSAL_DEGREES
                    || clip != null && (turns == 2 || turns == 1 && !twoTurns)) {
                if (clip == null) {
                    startGesture(Math.signum(input), now);
                } else if (!restartPending) {
                    restartPending = true;
                    restartSince = now;
                }
            }
            lastMotion = now;
        } else if (action && !gesture && Math.abs(lookTarget - bodyYaw) > 1.0F) {
            startGesture(Math.signum(lookTarget - bodyYaw), now);
            lastMotion = now - QUIET_SECONDS;
        }
        // Stopped means no look input for at least 0.12 seconds.
        stopped = gesture && now - lastMotion >= QUIET_SECONDS - 1.0e-6F;
        if (clip != null) {
            // Progress of the look along the turn direction, so strength can keep rising if the
            // look overshoots the target.
            float forward = (lookTarget - startYaw) * Math.signum(targetYaw - startYaw);
            if (turns == 1 && twoTurns) forward *= FIRST_TURN_SHARE;
            float wanted = blendStrength(Math.max(Math.abs(targetYaw - startYaw), forward), settings.reference());
            // 1 - e^(-dt/0.04). At dt 0.04 about 63% of the gap to the wanted strength closes.
            float response = (float) -Math.expm1(-dt / BLEND_RESPONSE_SECONDS);
            // Strength only ever rises during a clip, never eases back down.
            strength += Math.max(0.0F, wanted - strength) * response;
            time = Math.min(clip.length(), time + dt * playbackRate);
            // The body finishes turning within min(bodyDuration, clip length), even if the clip
            // itself runs longer.
            bodyYaw = startYaw + (targetYaw - startYaw)
                    * easeOut(Math.min(1.0F, time / Math.min(bodyDuration, clip.length())));
            if (time >= entryDuration) from.clear();
            // At the clip's end, yaw snaps to the target and the clip state clears. A deferred
            // restart then begins, dated from its request time.
            if (time >= clip.length() - 1.0e-4F) {
                time = clip.length();
                bodyYaw = targetYaw;
                clip = null;
                addition = null;
                strength = 0.0F;
                from.clear();
                if (restartPending) {
                    startGesture(Math.signum(lookTarget - bodyYaw), restartSince);
                    stopped = now - lastMotion >= QUIET_SECONDS - 1.0e-6F;
                }
            }
        }
        // Before any turn, the total is measured from the body; after a turn it is measured from
        // where the gesture began.
        float total = lookTarget - (turns == 0 ? bodyYaw : originYaw);
        boolean large = Math.abs(total) >= settings.doubleTurn() - 1.0e-3F;
        if (gesture && turns == 0 && large) {
            if (Float.isNaN(largeSince)) largeSince = now;
        } else {
            largeSince = Float.NaN;
        }
        // Captured when the look has stopped, or for a large turn when its 48% share already
        // reaches the strength cap or it has stayed large for 0.30 seconds.
        boolean captured = stopped || large && (Math.abs(total) * FIRST_TURN_SHARE >= settings.reference() * MAX_BLEND
                || now - largeSince >= MAX_COLLECTION_SECONDS - 1.0e-6F);
        // The first turn needs the gesture to be older than the delay and to exceed the threshold.
        // An action waives the delay and lowers the threshold to 1 degree.
        if (gesture && clip == null && turns == 0
                && (action || now - gestureTime >= settings.delay() - 1.0e-6F)
                && captured && Math.abs(total) >= (action ? 1.0F : settings.threshold())) {
            originYaw = bodyYaw;
            total = lookTarget - originYaw;
            twoTurns = Math.abs(total) >= settings.doubleTurn() - 1.0e-3F;
            // With two turns, a total of 100 degrees makes the first target bodyYaw+48; the second
            // turn covers the rest.
            float amount = twoTurns ? total * FIRST_TURN_SHARE : total;
            begin(bodyYaw + amount, false, settings);
            turns = 1;
        } else if (gesture && turns == 1 && twoTurns && clip == null && stopped) {
            if (Math.abs(lookTarget - bodyYaw) >= (action ? 1.0F : settings.threshold())) {
                begin(lookTarget, true, settings);
                turns = 2;
            } else {
                twoTurns = false;
            }
        }
        return bodyYaw;
    }

    private void startGesture(float direction, float began) {
        gesture = true;
        stopped = twoTurns = false;
        gestureTime = began;
        originYaw = bodyYaw;
        gestureDirection = direction;
        reverseDistance = 0.0F;
        largeSince = Float.NaN;
        turns = 0;
        restartPending = false;
    }

    private void begin(float target, boolean correction, TurnInPlaceController.Settings settings) {
        Map<String, AnimationLibrary.Pose> snapshot = new HashMap<>();
        // The snapshot is taken before clip and time change, so it captures the outgoing pose.
        for (String bone : BONES) snapshot.put(bone, sample(bone));
        startYaw = bodyYaw;
        targetYaw = target;
        strength = blendStrength(Math.abs(target - startYaw), settings.reference());
        playbackRate = correction ? SECOND_PLAYBACK_RATE : 1.0F;
        bodyDuration = correction ? SECOND_BODY_SECONDS : FIRST_BODY_SECONDS;
        entryDuration = correction ? SECOND_ENTRY_SECONDS : FIRST_ENTRY_SECONDS;
        // A target below the current yaw picks the left clips; otherwise the right ones.
        clip = target < bodyYaw ? settings.left() : settings.right();
        addition = target < bodyYaw ? settings.leftAdd() : settings.rightAdd();
        time = 0.0F;
        from.clear();
        from.putAll(snapshot);
    }

    AnimationLibrary.Pose sample(String bone) {
        if (clip == null) return AnimationLibrary.Pose.identity();
        var authored = TurnInPlaceController.sampleAuthored(clip, addition, bone, time);
        // Position and rotation scale by strength, while scale interpolates from 1. So strength 0
        // yields identity and 4/3 exaggerates.
        var pose = new AnimationLibrary.Pose(
                new org.joml.Vector3f(authored.position()).mul(strength),
                new org.joml.Vector3f(authored.rotation()).mul(strength),
                new org.joml.Vector3f(1.0F).lerp(authored.scale(), strength));
        // Within the entry window, the result blends from the snapshot toward the clip pose by
        // eased time/entryDuration.
        return time >= entryDuration
                ? pose
                : ClipSequencePlayer.mix(from.getOrDefault(bone, AnimationLibrary.Pose.identity()),
                pose, easeOut(time / entryDuration));
    }

    boolean active() {
        return clip != null;
    }

    private static float blendStrength(float degrees, float reference) {
        // For example, 45 degrees against a reference of 90 gives 0.5, while 150 degrees gives
        // 1.67, capped to 1.333.
        return (float) Math.clamp((double) degrees / reference, 0.0, MAX_BLEND);
    }

    private static float easeOut(float t) {
        // Smoothstep: 0 at 0, 1 at 1, 0.5 at 0.5, with zero slope at both ends.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float wrap(float value) {
        // Maps into [-180, 180). Java's % keeps the sign, so 190 becomes -170 and -190 becomes
        // 170.
        value %= 360.0F;
        if (value >= 180.0F) value -= 360.0F;
        if (value < -180.0F) value += 360.0F;
        return value;
    }
}
