/*
 * Stateless numeric helpers for movement animation: they turn speeds and clip times into clamped
 * blend weights, choose jump clip families and a landing contact clip, apply lean rotations
 * through quaternions, and scan a jump clip for the moment whose pose best matches a landing
 * clip's first frame. Many methods answer non-finite input with a fixed fallback instead of
 * propagating it.
 */
package solletro.client.animation;

import java.util.List;
import java.util.function.Function;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class MovementTuning {
    /**
     * Number of intervals in the jumpAirHold scan, so 97 times are sampled, both ends included.
     */
    private static final int AIR_HOLD_STEPS = 96;

    /**
     * Non-finite segments, segments shorter than equalizedMinimum and segments longer than 8 all
     * give 0. Other segments are capped at maxDistance: 3 with a cap of 2 gives 2, while 9 gives 0
     * even under a larger cap.
     */
    static float strideDistance(float segmentDistance, float equalizedMinimum, float maxDistance){
        if(!Float.isFinite(segmentDistance) || segmentDistance < equalizedMinimum || segmentDistance > 8f) return 0f;
        return Math.min(segmentDistance, maxDistance);
    }

    private MovementTuning(){}

    record Directions(float forward, float backward, float left, float right){}

    /**
     * Moves the blend fraction of the backward, left and right weights into forward, so the sum of
     * all four is kept. Forward 0.2 and backward 0.4 at blend 0.5 become 0.4 and 0.2.
     */
    static Directions sprintDirections(float forward, float backward, float left, float right, float sprintBlend){
        float blend=Float.isFinite(sprintBlend) ? Math.clamp(sprintBlend,0f,1f) : 0f;
        return new Directions(forward+(backward+left+right)*blend,backward*(1-blend),
            left*(1-blend),right*(1-blend));
    }

    /**
     * Ratio of speed to walking speed, clamped to [0, cap]. Speed 0.2 against walk 0.1 with cap
     * 1.5 gives 1.5. A non-positive walk speed gives 1, and a non-finite cap becomes 1.2.
     */
    static float gaitAmplitude(float blocksPerTick, float walkBlocksPerTick, float maxRateMultiplier){
        if(!Float.isFinite(walkBlocksPerTick) || walkBlocksPerTick <= 0f) return 1f;
        if(!Float.isFinite(blocksPerTick)) return 0f;
        float cap=Float.isFinite(maxRateMultiplier) ? Math.max(0f,maxRateMultiplier) : 1.2f;
        return Math.clamp(Math.max(0f,blocksPerTick)/walkBlocksPerTick,0f,cap);
    }

    /**
     * True only for times in [0, min(jumpLength, landingBeforeSeconds)), with every input finite.
     */
    static boolean earlyJumpLanding(float timestamp, float jumpLength, float landingBeforeSeconds){
        return Float.isFinite(timestamp) && Float.isFinite(jumpLength)
            && Float.isFinite(landingBeforeSeconds) && timestamp>=0f
            && timestamp<jumpLength && timestamp<landingBeforeSeconds;
    }

    /**
     * Steps a fall (add 0.08, then scale by about 0.98) until the fallen distance reaches the
     * given distance, which defaults to 5, or 1024 steps pass. It returns downwardSpeed as a
     * fraction of the velocity reached, clamped to 1. The distance is always positive, so at least
     * one step runs and the divisor is never zero.
     */
    static float landingAmplitude(float downwardSpeed, float fullStrengthDistance){
        if(!Float.isFinite(downwardSpeed) || downwardSpeed<=0f) return 0f;
        double distance=Float.isFinite(fullStrengthDistance) && fullStrengthDistance>0f
            ? fullStrengthDistance : 5.0D;
        double velocity=0.0D,fallen=0.0D;
        for(int i=0;i<1024&&fallen<distance;i++){
            velocity=(velocity+0.08D)*0.9800000190734863D;
            fallen += velocity;
        }
        return (float)Math.clamp(downwardSpeed/velocity,0.0D,1.0D);
    }

    /**
     * Prefixes in lookup order: sprinting tries running before moving, and with no horizontal
     * velocity sprinting is ignored.
     */
    static List<String> jumpFamilies(boolean hasHorizontalVelocity, boolean sprinting){
        if(!hasHorizontalVelocity) return List.of("jump_idle_");
        return sprinting ? List.of("jump_running_","jump_moving_") : List.of("jump_moving_");
    }

    /**
     * Tries family plus "landing", e.g. "jump_running_landing". It falls back to "jump_landing"
     * when the family is null or empty or the lookup gives null, and the fallback itself may
     * return null.
     */
    static <T> T jumpContact(Function<String,T> contact, String family){
        T exact=family == null || family.isEmpty() ? null : contact.apply(family+"landing");
        return exact != null ? exact : contact.apply("jump_landing");
    }

    /**
     * Reverse mirrors the fractional part within a cycle: 2.25 gives 0.75, -0.25 gives 0.25, and
     * whole numbers give 0. The forward path returns the input untouched, even if it is
     * non-finite.
     */
    static float gaitPhase(float clipSeconds, boolean reverse){
        if(!reverse) return clipSeconds;
        if(!Float.isFinite(clipSeconds)) return 0f;
        float fractional=clipSeconds-(float)Math.floor(clipSeconds);
        return fractional == 0f?0f:1f-fractional;
    }

    static float useStrideScale(float useSpeedMultiplier){
        return Float.isFinite(useSpeedMultiplier) ? Math.clamp(useSpeedMultiplier,0.1f,1f) : 1f;
    }

    /**
     * Full weight at 0.11 blocks per tick times the stride scale: 0.11 at scale 1, 0.055 at 0.5.
     * The scale is clamped again here, so raw multipliers are accepted.
     */
    static float walkWeight(float horizontalBlocksPerTick, float useStrideScale){
        float stride=Float.isFinite(useStrideScale) ? Math.clamp(useStrideScale,0.1f,1f) : 1f;
        return Float.isFinite(horizontalBlocksPerTick) ? Math.clamp(horizontalBlocksPerTick/(0.11f*stride),0f,1f) : 0f;
    }

    static Vector3f leanUnder(Vector3f original, Vector3f amount, float weight){
        // The negated test also catches NaN weights. The result is always a new vector.
        if(!(weight>0f)) return new Vector3f(original);
        Quaternionf leaning=quaternion(new Vector3f(amount).mul(Math.min(weight,1f)));
        // The lean is multiplied on the left, so it applies after the original rotation, in the
        // parent frame. The product is then turned back into angles, and the radians are scaled to
        // degrees.
        Quaternionf result=leaning.mul(quaternion(original));
        return QuaternionAngles.zyx(result).mul(180f/(float)Math.PI);
    }

    /**
     * Returns how far the shoulder moves under the scaled lean. The shoulder point is pivot plus
     * armOffset with y negated; it is rotated, shifted by the weighted pivotOffset and compared
     * with where it started. The y axis is flipped back at the end.
     */
    static Vector3f shoulderOnLean(Vector3f pivot, Vector3f armOffset, Vector3f amount,
            Vector3f pivotOffset, float weight){
        if(!(weight>0f)) return new Vector3f();
        float clamped=Math.min(weight,1f);
        Vector3f shoulder=new Vector3f(pivot).add(armOffset.x,-armOffset.y,armOffset.z);
        Vector3f moved=quaternion(new Vector3f(amount).mul(clamped)).transform(new Vector3f(shoulder))
            .add(pivotOffset.x*clamped,-pivotOffset.y*clamped,pivotOffset.z*clamped)
            .sub(shoulder);
        return moved.set(moved.x,-moved.y,moved.z);
    }

    static Vector3f armPivot(boolean leftArm){
        return new Vector3f(leftArm ? 5f : -5f,2f,0f);
    }

    /**
     * Applies z, then y, then x rotation in degrees, matching the order QuaternionAngles.zyx reads
     * back.
     */
    private static Quaternionf quaternion(Vector3f degrees){
        float radians=(float)Math.PI/180f;
        return new Quaternionf().rotationZYX(degrees.z*radians,degrees.y*radians,
            degrees.x*radians);
    }

    /**
     * Rate per second from a duration clamped to [0.05, 5], so 0.25 s gives 4 and the result stays
     * within [0.2, 20]. Only the configured value is checked for being finite and positive.
     */
    static float fadeRate(float configuredSeconds, float defaultSeconds){
        float seconds=Float.isFinite(configuredSeconds) && configuredSeconds>0f
            ? configuredSeconds : defaultSeconds;
        return 1f/Math.clamp(seconds,0.05f,5f);
    }

    /**
     * Gives positive infinity when either clip is missing or the landing clip has no bones. The
     * scan runs from 0 to the jump length, further limited by landingBeforeSeconds when that is
     * positive; a limit of 0.96 samples every 0.01 s. Each time is scored over the landing clip's
     * bones by squared rotation distance plus 16 times squared position distance from the
     * landing's first frame.
     */
    static float jumpAirHold(AnimationLibrary.Clip jump, AnimationLibrary.Clip landing,
            float landingBeforeSeconds){
        if(jump==null || landing==null || landing.bones().isEmpty()) return Float.POSITIVE_INFINITY;
        float limit=Float.isFinite(landingBeforeSeconds) && landingBeforeSeconds>0f
            ? Math.min(jump.length(),landingBeforeSeconds) : jump.length();
        float bestTime=limit,bestDelta=Float.MAX_VALUE;
        for(int i=0;i<=AIR_HOLD_STEPS;i++){
            float time=limit*i/(float)AIR_HOLD_STEPS,delta=0f;
            for(String bone:landing.bones().keySet()){
                AnimationLibrary.Pose air=jump.sampleOnce(bone,time);
                AnimationLibrary.Pose ground=landing.sampleOnce(bone,0f);
                delta+=air.rotation().distanceSquared(ground.rotation())
                    +16f*air.position().distanceSquared(ground.position());
            }
            // A later time must win by more than 1e-4, so near-ties keep the earlier time.
            if(delta<bestDelta-1e-4f){
                bestDelta=delta;
                bestTime=time;
            }
        }
        return bestTime;
    }

    static Vector3f shortWay(Vector3f degrees){
        // Mutates and returns the same vector.
        return degrees.set(wrapDegrees(degrees.x),wrapDegrees(degrees.y),wrapDegrees(degrees.z));
    }

    /**
     * The Java remainder keeps the sign of the dividend, and the result lands in [-180, 180): 190
     * gives -170, -190 gives 170, and 540 gives -180.
     */
    static float wrapDegrees(float value){
        float wrapped=value%360f;
        if(wrapped>=180f) wrapped-=360f;
        else if(wrapped<-180f) wrapped+=360f;
        return wrapped;
    }
}
