package solletro.client.animation;

/** Pure hysteresis rules for water posture. */
final class WaterLocomotionRules {
    record Shallow(boolean active, double surfaceY) {}

    /** True once the remaining height is finite and at least the configured height, never below 6. */
    static boolean highWaterEntry(float footSubmersion, float highWaterSubmersion) {
        // NaN fails the finite check and yields false. Configured heights below 6 are raised, so 4
        // still needs 6.
        return Float.isFinite(footSubmersion)
                && footSubmersion >= Math.max(6f, highWaterSubmersion);
    }

    private WaterLocomotionRules() {}

    /**
     * Shallow-water posture: active while the eye is above the occupied surface. Being submerged
     * always ends it; when airborne, an already active posture may continue on the nearby surface.
     */
    static Shallow shallow(boolean previous, double previousSurfaceY,
            double occupiedSurfaceY, double nearbySurfaceY,
            boolean grounded, boolean submerged, double eyeY) {
        // Being submerged wins and keeps the previous surface height.
        if (submerged) return new Shallow(false, previousSurfaceY);
        if (headAboveWater(occupiedSurfaceY, eyeY)) {
            return new Shallow(true, occupiedSurfaceY);
        }
        // Keep only an already confirmed posture alive; never confirm here.
        if (!grounded && previous && headAboveWater(nearbySurfaceY, eyeY)) {
            return new Shallow(true, nearbySurfaceY);
        }
        return new Shallow(false, previousSurfaceY);
    }

    private static boolean headAboveWater(double surfaceY, double eyeY) {
        // The eye must clear the surface by more than 0.02. A non-finite surface or eye never
        // counts as above water.
        return Double.isFinite(surfaceY) && Double.isFinite(eyeY)
                && eyeY > surfaceY + 0.02;
    }

    /**
     * Whether movement resumes after a water entry: in shallow water when grounded or moving,
     * otherwise when swimming is available and there is horizontal or vertical movement.
     */
    static boolean resumeAfterEntry(boolean inWater, boolean shallow, boolean grounded,
            float horizontalSpeed, float movementInput, float verticalInput, boolean canSwim) {
        if (!inWater) return false;
        // Speeds and inputs at or below these small thresholds count as no movement.
        boolean attemptedMovement = horizontalSpeed > 0.015f
                || movementInput > 0.01f;
        return shallow
                ? grounded || attemptedMovement
                : canSwim && (attemptedMovement || Math.abs(verticalInput) > 0.01f);
    }

    /**
     * Deep-water submersion with hysteresis: the eye counts as submerged 0.1 below the surface
     * and as surfaced 0.05 above it; in between the previous state holds.
     */
    static boolean submerged(boolean previous, boolean water, boolean eyeInWater,
            double verifiedEyeSurfaceY, double eyeY) {
        if (!water) return false;
        if (eyeInWater) return true;
        // An unknown surface counts as not submerged unless the eye is already reported in water.
        if (!Double.isFinite(verifiedEyeSurfaceY)) return false;
        double eyeDepth = verifiedEyeSurfaceY - eyeY;
        // An eye 0.07 below the surface falls between the thresholds and keeps the previous state.
        if (eyeDepth >= 0.10) return true;
        if (eyeDepth <= -0.05) return false;
        return previous;
    }
}
