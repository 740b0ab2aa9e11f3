/*
 * Recovers the centre-of-screen ray from the view and projection matrices for CameraTargeting. It
 * returns null when the inversion yields a non-finite or degenerate result.
 */
package solletro.client.camera;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * 从渲染后的视图/投影矩阵反解中心准星射线。
 */
public final class CenterAimRay {

    private CenterAimRay() {
    }

    public record Ray(Vector3f origin, Vector3f direction) {
    }

    public static Ray unproject(Matrix4fc view, Matrix4fc projection) {
        Matrix4f inverseViewProjection = new Matrix4f(projection).mul(view).invert();
        // Under a perspective projection, clip vector (0,0,1,0) maps back to the eye point.
        // (0,0,0.5,1) is a point on the centre line, so their difference gives the direction.
        Vector4f optical = inverseViewProjection.transform(new Vector4f(0.0F, 0.0F, 1.0F, 0.0F));
        Vector4f inside = inverseViewProjection.transform(new Vector4f(0.0F, 0.0F, 0.5F, 1.0F));
        // A w near zero would blow up the perspective divide.
        if (!optical.isFinite() || !inside.isFinite()
            || Math.abs(optical.w) < 1.0e-7F || Math.abs(inside.w) < 1.0e-7F) {
            return null;
        }
        Vector3f origin = new Vector3f(optical.x, optical.y, optical.z).div(optical.w);
        Vector3f direction = new Vector3f(inside.x, inside.y, inside.z).div(inside.w).sub(origin);
        if (!origin.isFinite() || !direction.isFinite() || direction.lengthSquared() < 1.0e-12F) {
            return null;
        }
        return new Ray(origin, direction.normalize());
    }
}
