package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

/**
 * Outer X rotation for custom elytra flight, scaled by the flight progress.
 */
public final class ElytraOuterRotation {
    private ElytraOuterRotation() {}

    /** Applies up to a quarter turn about X, weighted by {@code flightScale}. */
    public static void apply(PoseStack pose, boolean customFlightModel, boolean fallFlying, boolean punchyAutoSpin,
                             float flightScale) {
        float degrees = correctionDegrees(customFlightModel, fallFlying, punchyAutoSpin, flightScale);
        if (degrees != 0.0F) pose.mulPose(Axis.XP.rotationDegrees(degrees));
    }

    static float correctionDegrees(boolean customFlightModel, boolean fallFlying, boolean punchyAutoSpin,
                                   float flightScale) {
        // A NaN or infinite scale gives no rotation instead of propagating. A scale of 0.5 gives
        // 45 degrees.
        if (!customFlightModel || !fallFlying || punchyAutoSpin || !Float.isFinite(flightScale)) return 0.0F;
        return 90.0F * Mth.clamp(flightScale, 0.0F, 1.0F);
    }
}
