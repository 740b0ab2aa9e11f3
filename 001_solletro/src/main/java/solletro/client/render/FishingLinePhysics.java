package solletro.client.render;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A swinging-line simulation for the fishing hook. */
public final class FishingLinePhysics {
    /** The bobber's Y velocity decreases by 0.04 per 20 Hz client tick. */
    static final double GRAVITY = 0.04 * 20.0 * 20.0;
    /** The simulation step, six per client tick. */
    static final double STEP = 1.0 / (20.0 * 6.0);
    /** Beyond this pause, restart the bobber instead of replaying the gap. */
    static final double LONGEST_GAP = 0.25;

    /**
     * Velocity kept per substep, about 0.987. Over the six substeps of a tick that is exp(-0.08),
     * about 0.923.
     */
    private static final double KEEP = Math.exp(-0.013333333333333334);

    private FishingLinePhysics() {}

    /** Per-line state, advanced by the caller's render time. */
    public static final class Swing {
        private final Vector3d bob = new Vector3d();
        private final Vector3d previous = new Vector3d();
        private final Vector3d lastPivot = new Vector3d();
        private double time = Double.NaN;
        private double carried;

        /**
         * Returns the unit line direction from {@code pivot} to {@code bob}, writing it into {@code direction}.
         * {@code length} is the hard upper bound on the distance between the pivot and the bob.
         * The simulation restarts hanging straight down after a gap, a backwards step or a zero length.
         */
        public Vector3d update(Vector3dc pivot, double length, double time, Vector3d direction) {
            // The negated test also treats a NaN length as zero.
            if (Double.isNaN(this.time) || time < this.time
                    || time - this.time > LONGEST_GAP || !(length > 1.0e-6)) {
                // A negative length hangs the bob at the pivot.
                bob.set(pivot.x(), pivot.y() - Math.max(length, 0.0), pivot.z());
                previous.set(bob);
                lastPivot.set(pivot);
                this.time = time;
                carried = 0.0;
                return direction.set(0.0, -1.0, 0.0);
            }
            // Leftover time below one step carries to the next call, so no time is lost. Example:
            // 0.02 s gives 2 steps and carries about 0.0033 s.
            double elapsed = time - this.time + carried;
            int steps = (int) (elapsed / STEP);
            carried = elapsed - steps * STEP;
            this.time = time;
            Vector3d at = new Vector3d();
            for (int i = 1; i <= steps; i++) {
                // The pivot is interpolated across substeps so a fast-moving pivot doesn't yank
                // the bob in one step.
                lastPivot.lerp(pivot, i / (double) steps, at);
                // Verlet integration: velocity is the change since the previous position.
                double vx = (bob.x - previous.x) * KEEP;
                double vy = (bob.y - previous.y) * KEEP;
                double vz = (bob.z - previous.z) * KEEP;
                previous.set(bob);
                // Gravity times step squared.
                bob.add(vx, vy - GRAVITY * STEP * STEP, vz);
                // Only the maximum length is enforced, so the line may go slack.
                pullIn(bob, at, length);
            }
            // With no steps, lastPivot stays at the last stepped pivot so the next call
            // interpolates from it.
            if (steps > 0) {
                lastPivot.set(pivot);
            }
            direction.set(bob).sub(pivot);
            double reach = direction.length();
            // When the bob sits on the pivot, the line points straight down.
            return reach < 1.0e-9 ? direction.set(0.0, -1.0, 0.0) : direction.div(reach);
        }

        /** Pulls the bob back to {@code length} from the pivot when it is farther away. */
        private static void pullIn(Vector3d bob, Vector3dc pivot, double length) {
            double dx = bob.x - pivot.x();
            double dy = bob.y - pivot.y();
            double dz = bob.z - pivot.z();
            double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (reach > length) {
                double scale = length / reach;
                bob.set(pivot.x() + dx * scale, pivot.y() + dy * scale, pivot.z() + dz * scale);
            }
        }
    }
}
