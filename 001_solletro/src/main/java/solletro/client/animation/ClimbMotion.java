package solletro.client.animation;

final class ClimbMotion {
    private ClimbMotion() {
    }

    static double verticalDelta(double currentY, double previousY) {
        double delta = currentY - previousY;
        // A difference larger than 8.0, or a NaN or infinite one, counts as no vertical movement.
        return Double.isFinite(delta) && Math.abs(delta) <= 8.0 ? delta : 0.0;
    }

    static double cycleDelta(boolean grounded, double vertical, double deltaX, double deltaZ, float climbSpeed) {
        // Vertical movement drives the cycle; only when grounded and barely moving vertically does
        // horizontal movement or the requested speed take over.
        if (!grounded || Math.abs(vertical) > 0.003) {
            return vertical;
        }
        double horizontal = Math.hypot(deltaX, deltaZ);
        if (!Double.isFinite(horizontal) || horizontal > 8.0) {
            horizontal = 0.0;
        }
        // The speed's magnitude is capped at 1 and scaled by 0.10, so climbSpeed -0.5 gives 0.05.
        double requested = Float.isFinite(climbSpeed) ? Math.min(1.0, Math.abs(climbSpeed)) * 0.10 : 0.0;
        return Math.max(horizontal, requested);
    }
}
