package solletro.client.animation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Hand-and-cart targeting math for the minecart grip, free of render state. */
final class VehicleGrip {
    /** Furthest the arm may stretch to reach the rim. */
    static final float REACH = 10f;

    private static final float MODEL_SCALE = 0.9375f;
    private static final float SEAT_TO_FEET = 0.6f;
    private static final float MODEL_LIFT = 6f / 16f;
    private static final float PIVOT_HEIGHT = 1.501f;

    private static final float CART_SEAT = 3f / 16f;
    private static final float CART_RIM_Y = -5f;
    private static final float CART_HALF_LENGTH = 9f;
    private static final float CART_HALF_WIDTH = 7f;
    static final float CART_BACK = 3f;
    /** Distance along the rim at which each wrist grips. */
    private static final float RIM_GRIP_AHEAD = 6f;
    /** The free wrist's tuck. */
    private static final float TUCK_PITCH = -120f;
    private static final float TUCK_SPREAD = 12f;

    private VehicleGrip() {
    }

    /**
     * The grip point on the cart rim for one hand: where the line at {@code -RIM_GRIP_AHEAD}
     * crosses the outline of the cart rotated by {@code cartYaw}, on that hand's side.
     */
    static Vector3f rimTarget(float cartYaw, boolean right) {
        // Converts cart sizes to model units: 9 / 0.9375 = 9.6 and 7 / 0.9375 ≈ 7.47.
        float halfLength = CART_HALF_LENGTH / MODEL_SCALE;
        float halfWidth = CART_HALF_WIDTH / MODEL_SCALE;
        // At yaw 0, forward is +X; the side vector is forward turned by 90 degrees.
        float fwdX = (float) Math.cos(Math.toRadians(cartYaw));
        float fwdZ = (float) -Math.sin(Math.toRadians(cartYaw));
        float sideX = -fwdZ;
        float sideZ = fwdX;
        float[][] corners = {
                {fwdX * halfLength + sideX * halfWidth, fwdZ * halfLength + sideZ * halfWidth},
                {fwdX * halfLength - sideX * halfWidth, fwdZ * halfLength - sideZ * halfWidth},
                {-fwdX * halfLength - sideX * halfWidth, -fwdZ * halfLength - sideZ * halfWidth},
                {-fwdX * halfLength + sideX * halfWidth, -fwdZ * halfLength + sideZ * halfWidth}
        };
        // The left hand searches positive x and the right hand negative x.
        float sign = right ? -1f : 1f;
        // Nearest crossing of the cart outline with the grip line on this side.
        float intercept = Float.POSITIVE_INFINITY;
        float leadingZ = -RIM_GRIP_AHEAD;
        for (int i = 0; i < 4; i++) {
            float[] from = corners[i], to = corners[(i + 1) % 4];
            float dz = to[1] - from[1];
            // Edges parallel to the grip line are skipped, which avoids dividing by a near-zero
            // dz.
            if (Math.abs(dz) < 1e-6f) {
                continue;
            }
            float t = (leadingZ - from[1]) / dz;
            float x = from[0] + t * (to[0] - from[0]);
            // Keeps only crossings inside the edge on this hand's side, and the closest of them.
            // If none is found, the half width is used.
            if (t >= 0f && t <= 1f && x * sign > 0f) {
                intercept = Math.min(intercept, x * sign);
            }
        }
        return new Vector3f(sign * (Float.isFinite(intercept) ? intercept : halfWidth), cartRimY(), leadingZ);
    }

    /** Euler angles, in degrees, that turn the +Y axis from {@code pivot} toward {@code target}. */
    static Vector3f aim(Vector3f pivot, Vector3f target) {
        Vector3f direction = new Vector3f(target).sub(pivot);
        // A zero-length direction gives zero angles instead of normalizing a zero vector into NaN.
        if (direction.lengthSquared() < 1e-8f) {
            return new Vector3f();
        }
        Quaternionf swing = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), direction.normalize());
        return QuaternionAngles.zyx(swing).mul((float) (180.0 / Math.PI));
    }

    /** The free wrist's tucked pose. */
    static Vector3f tuck(boolean right) {
        return new Vector3f(TUCK_PITCH, right ? TUCK_SPREAD : -TUCK_SPREAD, 0f);
    }

    /** Height of the cart rim in model space. */
    static float cartRimY() {
        return toModel(0f, 1.1f, 0f).y;
    }

    /** Converts block units to model units around the pivot. */
    private static Vector3f toModel(float right, float up, float forward) {
        // Model y grows downward from the pivot, and forward is negated. The rim at 1.1 up gives
        // 16 * (1.501 - 1.1 / 0.9375) ≈ 5.24.
        return new Vector3f(
                16f * right / MODEL_SCALE,
                16f * (PIVOT_HEIGHT - up / MODEL_SCALE),
                -16f * forward / MODEL_SCALE);
    }
}
