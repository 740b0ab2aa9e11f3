/*
 * Animates an arm reaching toward a point: a time envelope that extends, holds and returns,
 * helpers to invert and weight it, and conversions between world space and model space around the
 * player's feet and body yaw. When the target is beyond hand reach, stepFor works out a horizontal
 * torso shift. reachTo and apply then bend the arm toward the target by the given weight, blending
 * degree rotations.
 */
package solletro.client.animation;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class PanelReach {

    private PanelReach(){}
    
    static final float LOOK_REACH = 24f; 
    static final float EYE_HEIGHT = 4f;      
    /**
     * Distance from the shoulder within which no torso step is taken; it is also the sphere radius
     * for stepFor's arc.
     */
    static final float HAND_REACH = 9.5f;    
    static final float LEAST_OFF = 4f;       
    /**
     * Upper bound on the length of the horizontal torso step.
     */
    public static final float MOST_IN =  51f;      
    static final float MODEL_SCALE = 15f / 16f;
    /**
     * Share of the full weight that anticipation alone gives.
     */
    public static final float READY = 0.35f;

    public static final float OUT_SECONDS = 0.16f;
    public static final float HOLD_SECONDS = 0.08f;
    public static final float BACK_SECONDS = 0.32f;

    /**
     * Extends over 0.16 s, holds for 0.08 s and returns over 0.32 s, 0.56 s in all. Elapsed 0.08
     * gives 0.5, and 0.40 also gives 0.5 on the way back. Negative or NaN input gives 0, as does
     * any time past the end.
     */
    public static float reach(float elapsed){
        if(!(elapsed >= 0f)) return 0f;
        if(elapsed < OUT_SECONDS) return smootherStep(elapsed/OUT_SECONDS);
        float back = elapsed - OUT_SECONDS - HOLD_SECONDS;
        if(back <= 0f) return 1f;
        return 1f - smootherStep(back/BACK_SECONDS);
    }

    public static boolean done(float elapsed){
        return elapsed >= OUT_SECONDS + HOLD_SECONDS + BACK_SECONDS;
    }

    /**
     * Inverts the extend phase with 24 bisection steps, returning the time at which reach equals
     * out: 0.5 maps to 0.08 s.
     */
    public static float rising(float out){
        float target = Math.max(0f, Math.min(1f, out));
        float lo = 0f, hi = 1f;
        for(int i = 0; i < 24; i++){
            float mid = (lo+hi)*0.5f;
            if(smootherStep(mid) < target) lo = mid; else hi = mid;
        }
        return (lo+hi)*0.5f * OUT_SECONDS;
    }

    /**
     * Anticipation 1 with no reach gives 0.35, and full reach gives 1 whatever the anticipation.
     */
    public static float weight(float anticipation, float out){
        float a = Math.max(0f, Math.min(1f, anticipation));
        float o = Math.max(0f, Math.min(1f, out));
        return READY*a + (1f - READY*a)*o;
    }

    /**
     * Offsets from the player position, undoes the body yaw rotation and flips x and y. It then
     * divides by scale, lifts by 1.501 and multiplies by 16 into model units. A non-positive or
     * NaN modelScale counts as 1.
     */
    public static Vector3f toModel(double wx, double wy, double wz,
                                   double px, double py, double pz,
                                   float bodyYawDeg, float modelScale){
        Vector3f foot = new Vector3f(
                (float)(wx - px), (float)(wy - py), (float)(wz - pz));
        new Quaternionf().rotationY((float)Math.toRadians(180f - bodyYawDeg))
                .invert().transform(foot);
        foot.mul(-1f, -1f, 1f);
        float s = MODEL_SCALE * (modelScale > 0f ? modelScale : 1f);
        return foot.div(s).add(0f, 1.501f, 0f).mul(16f);
    }
    
    /**
     * Uses the same rotation and flip as toModel, with no offset or scale. A near-zero vector is
     * returned without normalizing.
     */
    public static Vector3f toModelDirection(double dx, double dy, double dz,
                                                float bodyYawDeg){
        Vector3f d = new Vector3f((float)dx, (float)dy, (float)dz);
        new Quaternionf().rotationY((float)Math.toRadians(180f - bodyYawDeg))
                .invert().transform(d);
        d.mul(-1f, -1f, 1f);
        return d.lengthSquared() > 1e-12f ? d.normalize() : d;
    }
    
    /**
     * Runs the steps of toModel backwards, in reverse order.
     */
    public static Vector3d toWorld(Vector3f modelPoint,
                                   double px, double py, double pz,
                                   float bodyYawDeg, float modelScale){
        Vector3f foot = new Vector3f(modelPoint).div(16f)
                .sub(0f, 1.501f, 0f);
        foot.mul(MODEL_SCALE * (modelScale > 0f ? modelScale : 1f))
            .mul(-1f, -1f, 1f);
        new Quaternionf().rotationY((float)Math.toRadians(180f - bodyYawDeg))
                .transform(foot);
        return new Vector3d(px + foot.x, py + foot.y, pz + foot.z);
    }

    /**
     * The step direction is the horizontal body forward, else the horizontal line from target to
     * shoulder, else +z. It is flipped to point toward the shoulder's side of the target. The
     * plant lies arc units beyond the target, where arc is the horizontal radius of the reach
     * sphere at the height difference, at least 4: dy 0 gives 9.5 and dy 9.5 gives 4. The offset
     * is flattened and capped at MOST_IN.
     */
    public static Vector3f stepFor(net.minecraft.client.model.geom.ModelPart torso,
                                   net.minecraft.client.model.geom.ModelPart arm,
                                   Vector3f bodyForward, Vector3f lookTarget){
        Vector3f shoulder = shoulder(torso, arm);
        if(lookTarget.distance(shoulder) <= HAND_REACH) return new Vector3f();

        Vector3f out = new Vector3f(bodyForward.x, 0f, bodyForward.z);
        if(!(out.lengthSquared() >= 1e-8f))
                out.set(shoulder.x - lookTarget.x, 0f, shoulder.z - lookTarget.z);
        if(!(out.lengthSquared() >= 1e-8f)) out.set(0f, 0f, 1f);
        else if(out.x*(shoulder.x - lookTarget.x)
                + out.z*(shoulder.z - lookTarget.z) < 0f) out.negate();

        float dy = lookTarget.y - shoulder.y;
        float arc = Math.max(LEAST_OFF,
                (float)Math.sqrt(Math.max(0f, HAND_REACH*HAND_REACH - dy*dy)));
        Vector3f plant = out.normalize().mul(arc).add(lookTarget).sub(shoulder);
        plant.y = 0f;
        return plant.length() > MOST_IN ? plant.mul(MOST_IN/plant.length()) : plant;
    }

    public static void reachTo(net.minecraft.client.model.geom.ModelPart torso,
                               net.minecraft.client.model.geom.ModelPart arm,
                               Vector3f lookTarget, float weight, Vector3f footStep){
        // The step is applied before the weight check, so it moves the torso even at zero weight.
        torso.x += footStep.x;
        torso.z += footStep.z;
        if(!(weight > 1e-4f)) return;

        Quaternionf torsoRot = new Quaternionf()
                .rotationZYX(torso.zRot, torso.yRot, torso.xRot);
        Vector3f shoulder = new Vector3f(arm.x, arm.y, arm.z);
        // Brings the target into the torso's local frame, where the arm position is measured.
        Vector3f target = torsoRot.invert().transform(
                new Vector3f(lookTarget).sub(torso.x, torso.y, torso.z));
        aimArm(arm, VehicleGrip.aim(shoulder, target), weight);
    }

    /**
     * Arm pivot carried through the torso rotation and position into the torso's parent space.
     */
    static Vector3f shoulder(net.minecraft.client.model.geom.ModelPart torso,
                                    net.minecraft.client.model.geom.ModelPart arm){
        return new Quaternionf()
                .rotationZYX(torso.zRot, torso.yRot, torso.xRot)
                .transform(new Vector3f(arm.x, arm.y, arm.z))
                .add(torso.x, torso.y, torso.z);
    }

    public static void apply(net.minecraft.client.model.geom.ModelPart head,
                             net.minecraft.client.model.geom.ModelPart arm, float weight){
        if(!(weight > 1e-4f)) return;
        aimArm(arm, toward(head, arm), weight);
    }

    /**
     * Aims at a point 24 units along the head's local -z gaze, starting from an eye offset of
     * -EYE_HEIGHT on the head's local y.
     */
    static Vector3f toward(net.minecraft.client.model.geom.ModelPart head,
                                  net.minecraft.client.model.geom.ModelPart arm){
        Quaternionf headRot = new Quaternionf()
                .rotationZYX(head.zRot, head.yRot, head.xRot);
        Vector3f eye = headRot.transform(new Vector3f(0f, -EYE_HEIGHT, 0f))
                .add(head.x, head.y, head.z);
        Vector3f gaze = headRot.transform(new Vector3f(0f, 0f, -1f));
        Vector3f ahead = eye.add(gaze.mul(LOOK_REACH));
        return VehicleGrip.aim(new Vector3f(arm.x, arm.y, arm.z), ahead);
    }

    /**
     * Converts the current radians to degrees, mixes toward the aim by the weight capped at 1, and
     * writes back radians.
     */
    private static void aimArm(net.minecraft.client.model.geom.ModelPart arm,
                               Vector3f aim, float weight){
        final float DEG = 180f/(float)Math.PI;
        Vector3f rest = new Vector3f(arm.xRot, arm.yRot, arm.zRot).mul(DEG);
        Vector3f bent = ClipSequencePlayer.mixRotation(rest, aim, Math.min(1f, weight));
        arm.xRot = bent.x/DEG;
        arm.yRot = bent.y/DEG;
        arm.zRot = bent.z/DEG;
    }

    /**
     * 6t^5 - 15t^4 + 10t^3 on a clamped input, so slope and curvature are zero at both ends.
     */
    private static float smootherStep(float x){
        float t = Math.max(0f, Math.min(1f, x));
        return t*t*t*(t*(t*6f - 15f) + 10f);
    }
}
