/*
 * Shifts the model root vertically so the posed body centre sits at half the flight bounding box
 * height. Reference body heights for the normal and fast wing loops are cached and rebuilt only
 * when a clip object changes. Each call blends the two heights by flightSpeed, scales the result,
 * and moves root.y by the blended gap in model units.
 */
package solletro.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Measures where the body mesh sits once the flight rotation and loop clips are posed, then
 * shifts the model root so that the body centre lines up with the middle of the entity's
 * flight bounding box.
 */
final class ElytraFlightAlignment {
    private static final int SAMPLES = 64;
    private static final float MESH_SCALE = 0.9375F;
    private static final float MODEL_BASE = 1.501F;

    private AnimationLibrary.Clip rotate;
    private AnimationLibrary.Clip normal;
    private AnimationLibrary.Clip fast;
    private float normalHeight;
    private float fastHeight;
    private float targetHeight;

    void apply(ModelPart root, boolean flying, float boundingBoxHeight, float scale,
               float blend, float flightSpeed, AnimationLibrary.Clip rotate,
               AnimationLibrary.Clip normal, AnimationLibrary.Clip fast) {
        // When not flying, targetHeight keeps its last flying value, so a blend-out still aims at
        // the flight box; it updates even if the call returns early below.
        if (flying && Float.isFinite(boundingBoxHeight)) targetHeight = boundingBoxHeight * 0.5F;
        // The negated comparison also rejects a NaN scale.
        if (root == null || rotate == null || !(scale > 1.0E-5F) || blend <= 1.0E-5F) return;

        // Clips are compared by identity. A missing loop falls back to the other one; with both
        // missing, only the rotate clip's pose is measured.
        if (this.rotate != rotate || this.normal != normal || this.fast != fast) {
            this.rotate = rotate;
            this.normal = normal;
            this.fast = fast;
            normalHeight = referenceHeight(rotate, normal != null ? normal : fast);
            fastHeight = referenceHeight(rotate, fast != null ? fast : normal);
        }
        float currentHeight = Mth.lerp(Mth.clamp(flightSpeed, 0.0F, 1.0F),
                normalHeight, fastHeight) * scale;
        float correction = (targetHeight - currentHeight) * Mth.clamp(blend, 0.0F, 1.0F);
        // Converts the block-unit correction to model units. Example: target 0.3, current 0.5,
        // blend 1, scale 1 gives correction -0.2, so root.y rises by 0.2 × 16 / 0.9375 ≈ 3.41.
        root.y -= correction * 16.0F / (MESH_SCALE * scale);
    }

    /**
     * Takes 64 evenly spaced times across the wing loop, with rotate fixed at its final pose. It
     * chains the root and body transforms from -MODEL_BASE, takes the body point at y 0.375 and
     * averages its negated y times MESH_SCALE.
     */
    static float referenceHeight(AnimationLibrary.Clip rotate, AnimationLibrary.Clip wingLoop) {
        float sum = 0.0F;
        for (int i = 0; i < SAMPLES; i++) {
            float t = wingLoop == null ? 0.0F : wingLoop.length() * i / SAMPLES;
            Matrix4f pose = new Matrix4f().translate(0.0F, -MODEL_BASE, 0.0F);
            transform(pose, rotate.sample("root", rotate.length()), wingLoop == null
                    ? null : wingLoop.sample("root", t));
            transform(pose, rotate.sample("body", rotate.length()), wingLoop == null
                    ? null : wingLoop.sample("body", t));
            sum -= pose.transformPosition(0.0F, 0.375F, 0.0F, new Vector3f()).y * MESH_SCALE;
        }
        return sum / SAMPLES;
    }

    /**
     * Loop positions and rotations add to the base pose. Scales add with 1 subtracted, so a loop
     * scale of 1 leaves the base unchanged. Positions are in sixteenths with y negated, and
     * rotations are in degrees, passed to rotateZYX as z, y, x.
     */
    private static void transform(Matrix4f pose, AnimationLibrary.Pose base,
                                  AnimationLibrary.Pose loop) {
        Vector3f translation = new Vector3f(base.position());
        Vector3f rotation = new Vector3f(base.rotation());
        Vector3f scale = new Vector3f(base.scale());
        if (loop != null) {
            translation.add(loop.position());
            rotation.add(loop.rotation());
            scale.add(loop.scale()).sub(1.0F, 1.0F, 1.0F);
        }
        pose.translate(translation.x / 16.0F, -translation.y / 16.0F, translation.z / 16.0F)
                .rotateZYX((float) Math.toRadians(rotation.z),
                        (float) Math.toRadians(rotation.y),
                        (float) Math.toRadians(rotation.x))
                .scale(scale);
    }
}
