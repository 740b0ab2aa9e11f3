/*
 * Each tick, smooths the eye height, the swim weight, the surface blend and the water level. When
 * the reference clip object changes, it measures that clip's average torso height. worldOffset
 * turns these into a vertical shift that moves the measured torso to the eye-based or water-based
 * target. apply and cameraEyeHeight use that same shift for the model and the first-person camera.
 * prepareEyeHeight and tick are meant to run every tick before the render-time calls.
 */
package solletro.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Vertically aligns swim clips with the smoothed eye height or, at the
 * surface, with the detected water level, for both the body and the
 * first-person eye.
 */
final class SwimSurfaceAlignment {
    private static final float DT = 0.05F;
    /** Scale of the rendered player mesh (15/16). */
    static final float MESH_SCALE = 0.9375F;
    /** Vertical offset of the model origin used when measuring a clip. */
    private static final float MODEL_BASE = 1.501F;
    /**
     * The torso target sits this many blocks below the eyes, scaled by the player scale.
     */
    private static final float EYE_ABOVE_TORSO = 0.2F;

    private AnimationLibrary.Clip reference;
    private float referenceTorsoHeight;
    private boolean eyeInitialized;
    private float previousEyeHeight;
    private float eyeHeight;
    private float previousWeight;
    private float weight;
    private float previousSurface;
    private float surface;
    private double previousWaterY = Double.NaN;
    private double waterY = Double.NaN;
    /**
     * Depth below the water surface for the torso target, falling back to 0.12 when the detected
     * value is not finite.
     */
    private float depth = 0.12F;

    void prepareEyeHeight(float eyes) {
        if (!Float.isFinite(eyes)) return;
        if (!eyeInitialized) {
            previousEyeHeight = eyeHeight = eyes;
            eyeInitialized = true;
            return;
        }
        // Exponential smoothing toward the actual eye height.
        previousEyeHeight = eyeHeight;
        // Each call covers 1 − e^−0.5 ≈ 0.39 of the remaining gap.
        eyeHeight = Mth.lerp(1F - (float) Math.exp(-0.5D), eyeHeight, eyes);
    }

    void tick(boolean active, boolean surfaceAvailable, double detectedWaterY,
            float detectedDepth, AnimationLibrary.Clip authoredReference) {
        previousWeight = weight;
        previousSurface = surface;
        previousWaterY = waterY;
        // The torso height is measured again only when a different clip object arrives.
        if (authoredReference != null && authoredReference != reference) {
            reference = authoredReference;
            referenceTorsoHeight = referenceHeight(authoredReference);
        }
        // Without a reference clip there is nothing to align against, so the weight fades out.
        active &= reference != null;
        // A step of 0.25 takes four ticks to move between 0 and 1.
        weight = approach(weight, active ? 1F : 0F, 0.25F);
        // The surface blend changes only while active, so it keeps its value during a fade-out.
        if (active) surface = approach(surface, surfaceAvailable ? 1F : 0F, 0.25F);
        depth = Math.max(0F, Float.isFinite(detectedDepth) ? detectedDepth : 0.12F);
        if (active && Double.isFinite(detectedWaterY)) {
            waterY = Double.isFinite(waterY)
                    ? Mth.lerp(1D - Math.exp(-0.5D), waterY, detectedWaterY) : detectedWaterY;
            // On the first finite reading, the previous value is copied so that interpolation
            // never starts from NaN.
            if (!Double.isFinite(previousWaterY)) previousWaterY = waterY;
        }
    }

    boolean active() {
        // Still counts as active for the tick when weight reaches zero, so the interpolated fade
        // can finish.
        return weight > 0.0001F || previousWeight > 0.0001F;
    }

    float worldOffset(double renderedFeetY, float scale, float partialTicks) {
        if (!eyeInitialized || reference == null || scale <= 0.00001F) return 0;
        float amount = amount(partialTicks);
        if (amount <= 0F) return 0;
        float eyes = Mth.lerp(partialTicks, previousEyeHeight, eyeHeight);
        float target = eyes - EYE_ABOVE_TORSO * scale;
        double water = Double.isFinite(waterY) && Double.isFinite(previousWaterY)
                ? Mth.lerp(partialTicks, previousWaterY, waterY) : Double.NaN;
        float surfaceAmount = Double.isFinite(water)
                ? smooth(Mth.lerp(partialTicks, previousSurface, surface)) : 0F;
        // The water level relative to the rendered feet, lowered by the swim depth.
        float surfaceTarget = (float) (water - renderedFeetY) - depth * scale;
        if (surfaceAmount > 0F) target = Mth.lerp(surfaceAmount, target, surfaceTarget);
        // Shift that moves the clip's measured torso onto the target, scaled by the fade amount.
        return (target - referenceTorsoHeight * scale) * amount;
    }

    void apply(ModelPart root, double renderedFeetY, float scale, float partialTicks) {
        float offset = worldOffset(renderedFeetY, scale, partialTicks);
        // Converts blocks to model units: 16 per block, divided by the mesh and player scales. An
        // offset of 0.1 at scale 1 moves root.y by 0.1·16/0.9375 ≈ 1.71.
        root.y -= offset * 16F / (MESH_SCALE * Math.max(0.00001F, scale));
    }

    /** Derive the first-person eye from the same swim translation as the body. */
    float cameraEyeHeight(double renderedFeetY, float scale, float partialTicks,
            float fallbackEyeHeight) {
        // Fades the camera from the fallback eye height to the clip's torso height plus the eye
        // gap, then adds the same world offset as the body.
        float target = (referenceTorsoHeight + EYE_ABOVE_TORSO) * scale;
        float amount = amount(partialTicks);
        return Mth.lerp(amount, fallbackEyeHeight, target)
                + worldOffset(renderedFeetY, scale, partialTicks);
    }

    void clear() {
        surface = previousSurface = 0F;
        weight = previousWeight = 0F;
        waterY = previousWaterY = Double.NaN;
        eyeInitialized = false;
    }

    /**
     * Averages the torso height over 64 evenly spaced times in the clip. Each sample starts
     * MODEL_BASE below the origin, applies root then body, and takes the point 0.375 up the body.
     * Its y value is negated and scaled by MESH_SCALE.
     */
    static float referenceHeight(AnimationLibrary.Clip clip) {
        float total = 0F;
        for (int i = 0; i < 64; i++) {
            float time = clip.length() * i / 64F;
            Matrix4f pose = new Matrix4f().translate(0F, -MODEL_BASE, 0F);
            transform(pose, clip.sample("root", time));
            transform(pose, clip.sample("body", time));
            Vector3f torso = pose.transformPosition(0F, 0.375F, 0F, new Vector3f());
            total += -torso.y * MESH_SCALE;
        }
        return total / 64F;
    }

    private static void transform(Matrix4f pose, AnimationLibrary.Pose local) {
        // Clip positions are in sixteenths of a block, with y negated to match the model axes.
        pose.translate(local.position().x / 16F, -local.position().y / 16F, local.position().z / 16F)
                .rotateZYX((float) Math.toRadians(local.rotation().z),
                        (float) Math.toRadians(local.rotation().y),
                        (float) Math.toRadians(local.rotation().x))
                .scale(local.scale());
    }

    private float amount(float partialTicks) {
        return smooth(Mth.lerp(partialTicks, previousWeight, weight));
    }

    private static float smooth(float value) {
        // Smoothstep: 0 and 1 stay fixed, and 0.5 maps to 0.5 with a flat slope at both ends.
        return value * value * (3F - 2F * value);
    }

    private static float approach(float value, float target, float step) {
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }
}
