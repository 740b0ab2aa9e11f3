package solletro.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shows a restrained camera-relative turn lean in the held pose without changing model yaw.
 * Forward and backward turns roll toward the side they come from; strafing contributes its own
 * lateral body roll so both signals can coexist smoothly.
 */
final class TurnLeanController {
    private static final float MAX_DEGREES = 14f;
    private float yaw;
    private float previous;
    private float current;
    private int lastTick = Integer.MIN_VALUE;
    private boolean visible;

    void tick(int tick, float lookYaw, float speed, float forward, float left, boolean allowed) {
        // Only one update runs per tick; repeated calls in the same tick are ignored.
        if (tick == lastTick) return;
        // The first tick, a backwards tick or a gap of more than two ticks resets the lean to zero
        // instead of reading a large turn delta.
        if (!Float.isFinite(lookYaw) || lastTick == Integer.MIN_VALUE
                || tick < lastTick || (long) tick - lastTick > 2L) {
            yaw = Float.isFinite(lookYaw) ? lookYaw : 0f;
            current = 0f; previous = 0f; visible = false; lastTick = tick;
            return;
        }
        float turnDelta = Mth.wrapDegrees(lookYaw - yaw);
        yaw = lookYaw; lastTick = tick; previous = current; visible = allowed;
        float target = 0f;
        if (allowed && Float.isFinite(speed) && Float.isFinite(forward) && Float.isFinite(left)) {
            // A speed of 0.01 gives 0 and 0.215 gives 1. The cap of 1.25 lets fast movement lean
            // up to a quarter harder before the final clamp.
            float moving = Mth.clamp((speed - 0.01f) / 0.205f, 0f, 1.25f);
            // Reverse inputs carry the body toward whichever side the camera is turning to.
            float curve = Math.abs(turnDelta) <= 60f
                    ? -turnDelta * 1.4f * Mth.clamp(forward, -1f, 1f) : 0f;
            float strafe = 6f * Mth.clamp(left, -1f, 1f);
            target = Mth.clamp((curve + strafe) * moving, -MAX_DEGREES, MAX_DEGREES);
        }
        // Eases 38% of the way toward a nonzero target each tick, but only 30% back toward zero.
        current += (target - current) * (target == 0f ? 0.30f : 0.38f);
        if (Math.abs(current) < 0.001f) current = 0f;
    }

    float sample(float partial) {
        return visible ? Mth.lerp(Mth.clamp(partial, 0f, 1f), previous, current) : 0f;
    }

    void apply(ModelPart root, float partial) { apply(root, partial, 0f, 0f); }

    /**
     * Composes the turn roll plus the given roll and pitch with the root's rotation as one
     * quaternion.
     */
    void apply(ModelPart root, float partial, float directionPitch, float directionRoll) {
        float rollDegrees = Mth.clamp(sample(partial) + directionRoll, -MAX_DEGREES, MAX_DEGREES);
        // With nothing to add, the root rotation is not round-tripped through a quaternion.
        if (Math.abs(rollDegrees) < 0.001f && Math.abs(directionPitch) < 0.001f) return;
        Quaternionf before = new Quaternionf().rotationZYX(root.zRot, root.yRot, root.xRot);
        // Tilt around the feet, 24 model units below the root pivot, by shifting the root so the
        // feet stay in place.
        Quaternionf adjustment = new Quaternionf().rotationZYX(rollDegrees * Mth.DEG_TO_RAD, 0f,
                directionPitch * Mth.DEG_TO_RAD);
        Quaternionf after = adjustment.mul(before, new Quaternionf());
        Vector3f ankles = new Vector3f(0f, 24f * root.yScale, 0f);
        Vector3f feetShift = before.transform(new Vector3f(ankles))
                .sub(after.transform(new Vector3f(ankles)));
        root.x += feetShift.x; root.y += feetShift.y; root.z += feetShift.z;
        Vector3f rotation = QuaternionAngles.zyx(after);
        root.xRot = rotation.x; root.yRot = rotation.y; root.zRot = rotation.z;
    }
}
