package solletro.client.animation;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

/** Euler angles of a rotation in the order model parts apply them (Z, then Y, then X). */
public final class QuaternionAngles {
    private QuaternionAngles() {
    }

    /**
     * Fresh radian angles (x, y, z) such that {@code new Quaternionf().rotationZYX(z, y, x)} is the rotation.
     * (JOML 1.10.5's Quaternionf.getEulerAnglesZYX gets the X angle wrong, so it is worked out here.)
     */
    public static Vector3f zyx(Quaternionfc rotation) {
        float x = rotation.x(), y = rotation.y(), z = rotation.z(), w = rotation.w();
        float sinY = Math.clamp(2.0F * (w * y - x * z), -1.0F, 1.0F);
        if (Math.abs(sinY) > 0.999999F) {
            // Gimbal lock: only X minus (or plus) Z is defined, so Z is taken as zero.
            float angleX = (float) Math.atan2(Math.signum(sinY) * 2.0F * (x * y - w * z), 1.0F - 2.0F * (x * x + z * z));
            return new Vector3f(angleX, Math.copySign((float) (Math.PI / 2.0D), sinY), 0.0F);
        }
        return new Vector3f((float) Math.atan2(y * z + w * x, 0.5F - x * x - y * y), (float) Math.asin(sinY),
                (float) Math.atan2(x * y + w * z, 0.5F - y * y - z * z));
    }
}
