package solletro.client.face;

/**
 * A fading trail of points that follows a moving position and is drawn as a ribbon.
 *
 * <p>Points are kept in a ring buffer of up to {@link #MAX} entries, each with the time it was
 * added, its brightness and a drift velocity. Older points drift, are smoothed toward their
 * neighbours, and are dropped once older than {@code keep} seconds. {@link #ribbon} draws the
 * trail narrowing and dimming with age.
 */
public final class FaceTrail {
    /**
     * Ring capacity. Once full, each new point overwrites the oldest.
     */
    private static final int MAX = 192;

    /** The distance, per unit of scale, the head must move from the previous point before a new point is added. */
    private static final double STEP = 0.03;
    /** The speed, per unit of scale, at or above which a new point takes no drift at all. */
    private static final double STILL_BELOW = 1.2;
    /** How quickly horizontal drift dies away, per second. */
    private static final double CALM = 2.5;

    /** How strongly each point is pulled toward the middle of its neighbours, per second. */
    private static final double SMOOTH = 14.0;
    /** How quickly the stored speed follows the measured one, per second. */
    private static final double SPEED_EASE = 12.0;
    /** A jump, per unit of scale, beyond which the trail is cleared instead of stretched. */
    private static final double JUMP = 6.0;

    /** The exponent by which the ribbon narrows with age. */
    private static final float NARROW = 0.75f;
    /** The exponent by which the ribbon dims with age. */
    private static final float FADE = 1.6f;
    private static final float STEADY = 0.7f;

    private final double[] x = new double[MAX];
    private final double[] y = new double[MAX];
    private final double[] z = new double[MAX];
    private final float[] time = new float[MAX];
    private final float[] power = new float[MAX];
    /** Each point's drift, per unit of scale per second. */
    private final float[] driftX = new float[MAX];
    private final float[] driftY = new float[MAX];
    private final float[] driftZ = new float[MAX];

    /**
     * head is the newest point's slot; index(count - 1) is the oldest.
     */
    private int head;
    private int count;

    /** How fast the head was moving, per unit of scale per second. */
    private double speed;

    /** The index {@code age} places behind the newest point (0 is the newest). */
    private int index(int age) {
        // floorMod keeps the result in 0..MAX-1. With head 2 and age 5 it gives 189, not -3.
        return Math.floorMod(head - age, MAX);
    }

    /** How many points the trail is holding. */
    public int size() {
        return count;
    }

    /** Forgets the path, so the next point starts a fresh trail. */
    public void clear() {
        // The arrays are not wiped. With count at 0 the old points are never read.
        count = 0;
        speed = 0;
    }

    /**
     * Moves the head of the trail to a new position, adding a point once it has moved far enough.
     *
     * @param keep   how long a point is kept for, in the units of {@code now}
     * @param scale  the size the trail's distances are measured against
     * @param driftX the drift given to the new point, per unit of scale per second; likewise
     *               {@code driftY} and {@code driftZ}
     */
    public void add(double px, double py, double pz, float now, float brightness, float keep,
                    double scale, float driftX, float driftY, float driftZ) {
        // Squared distances are compared, so no square root is needed. At scale 1, a move of more
        // than 6 clears the trail.
        if (count > 0
                && (now < time[head] || distance2(head, px, py, pz) > JUMP * JUMP * scale * scale)) {
            clear(); // time went backwards, or the head jumped too far
        }
        // Drops from the oldest end. Times only grow toward the head, because going back in time
        // clears the trail.
        while (count > 0 && now - time[index(count - 1)] > keep) {
            count--;
        }
        if (count > 0) {
            // Time since the last call: the head slot is rewritten on every call, even when no new
            // point is added.
            double seconds = now - time[head];
            if (seconds > 0) {
                // Measured per unit of scale, so the thresholds stay independent of size.
                double moved = Math.sqrt(distance2(head, px, py, pz)) / scale / seconds;
                // Exponential ease. After 0.05 s the speed closes 0.6 of the gap; after 1/12 s or
                // more it takes the measured speed.
                speed += (moved - speed) * Math.min(1.0, seconds * SPEED_EASE);
            }
            // Older points drift, and their horizontal drift calms down.
            double calm = Math.max(0.0, 1.0 - seconds * CALM);
            // Starts at 1: the newest point is about to be set to the new position anyway.
            for (int i = 1; i < count; i++) {
                int point = index(i);
                x[point] += this.driftX[point] * seconds * scale;
                y[point] += this.driftY[point] * seconds * scale;
                z[point] += this.driftZ[point] * seconds * scale;
                this.driftX[point] *= (float) calm;
                this.driftZ[point] *= (float) calm;
            }

            // Each point is drawn a step toward the middle of its neighbours, so bends smooth out.
            double pull = Math.min(0.5, seconds * SMOOTH);
            // The newest and oldest points have one neighbour each and stay unsmoothed.
            for (int i = 1; i + 1 < count; i++) {
                int point = index(i);
                int newer = index(i - 1);
                int older = index(i + 1);
                x[point] += ((x[newer] + x[older]) / 2 - x[point]) * pull;
                y[point] += ((y[newer] + y[older]) / 2 - y[point]) * pull;
                z[point] += ((z[newer] + z[older]) / 2 - z[point]) * pull;
            }
        }
        // Measured from the second-newest point: the head follows the position, and it is left
        // behind as a fixed point only once it is STEP past the previous one.
        if (count < 2 || distance2(index(1), px, py, pz) >= STEP * STEP * scale * scale) {
            head = (head + 1) % MAX;
            count = Math.min(MAX, count + 1);
        }
        x[head] = px;
        y[head] = py;
        z[head] = pz;
        time[head] = now;
        power[head] = brightness;
        // Speed 0 keeps the whole drift, 0.6 keeps half, and 1.2 or more keeps none.
        float still = (float) Math.max(0.0, 1.0 - speed / STILL_BELOW);
        this.driftX[head] = driftX * still;
        this.driftY[head] = driftY * still;
        this.driftZ[head] = driftZ * still;
    }

    /** Pushes every held point except the newest out of a sphere onto its surface. */
    public void pushOut(double bx, double by, double bz, double radius) {
        for (int i = 1; i < count; i++) { // the newest is the head: it stays where it is
            int point = index(i);
            double far = distance2(point, bx, by, bz);
            // A point exactly at the centre has no direction to be pushed along and stays put.
            if (far < radius * radius && far > 0) {
                double out = radius / Math.sqrt(far);
                x[point] = bx + (x[point] - bx) * out;
                y[point] = by + (y[point] - by) * out;
                z[point] = bz + (z[point] - bz) * out;
            }
        }
    }

    /**
     * Pushes every held point except the newest out of an ellipsoid onto its surface.
     *
     * @param axisA one semi-axis of the ellipsoid; {@code axisB} and {@code axisC} are the others
     */
    public void pushOut(double bx, double by, double bz, float[] axisA, float[] axisB, float[] axisC) {
        // la, lb and lc give the offset in axis units. Rebuilding it below holds only for mutually
        // perpendicular, non-zero axes.
        float lenSqA = axisA[0] * axisA[0] + axisA[1] * axisA[1] + axisA[2] * axisA[2];
        float lenSqB = axisB[0] * axisB[0] + axisB[1] * axisB[1] + axisB[2] * axisB[2];
        float lenSqC = axisC[0] * axisC[0] + axisC[1] * axisC[1] + axisC[2] * axisC[2];
        for (int i = 1; i < count; i++) { // the newest is the head: it stays where it is
            int point = index(i);
            double dx = x[point] - bx;
            double dy = y[point] - by;
            double dz = z[point] - bz;
            double la = (dx * axisA[0] + dy * axisA[1] + dz * axisA[2]) / lenSqA;
            double lb = (dx * axisB[0] + dy * axisB[1] + dz * axisB[2]) / lenSqB;
            double lc = (dx * axisC[0] + dy * axisC[1] + dz * axisC[2]) / lenSqC;
            double far = la * la + lb * lb + lc * lc;
            // Inside means below 1 in axis units. Dividing by the square root of far puts the
            // point on the surface.
            if (far < 1 && far > 0) {
                double out = 1.0 / Math.sqrt(far);
                x[point] = bx + (axisA[0] * la + axisB[0] * lb + axisC[0] * lc) * out;
                y[point] = by + (axisA[1] * la + axisB[1] * lb + axisC[1] * lc) * out;
                z[point] = bz + (axisA[2] * la + axisB[2] * lb + axisC[2] * lc) * out;
            }
        }
    }

    private double distance2(int i, double px, double py, double pz) {
        double dx = x[i] - px;
        double dy = y[i] - py;
        double dz = z[i] - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Draws the trail as a ribbon, each point placed through {@code place}, narrowing and dimming
     * with age over {@code life}.
     *
     * @param toViewer a direction to the viewer in the placed space; when null, the direction from
     *                 each point to the origin is used
     */
    public void ribbon(FaceFx.Sink out, Place place, float now, float life, float width, float[] cell,
                       int rgb, float brightness, float[] toViewer) {
        // Every point's place, age and brightness first - the side at each joint needs both neighbours.
        int n = 0;
        // Sized for every held point, but only the first n are filled.
        float[][] at = new float[count][3];
        float[] age = new float[count];
        float[] glow = new float[count];
        for (int i = 0; i < count; i++) {
            int point = index(i);
            // Age as a share of life: with life 2, a point 1 old is 0.5. Its half width is then
            // (width / 2) times 0.5 to the power 0.75, which is about 0.59 of width / 2.
            float share = (now - time[point]) / life;
            place.at(x[point], y[point], z[point], at[n]);
            age[n] = Math.min(1.0f, share);
            glow[n] = power[point];
            n++;
            // The first point at or past its life is still kept, so the ribbon closes at zero
            // width.
            if (share >= 1.0f) {
                break; // the rest of the trail is older still
            }
        }
        if (n < 2) {
            return;
        }

        float[] side = new float[3];
        float[] nextSide = new float[3];
        side(at, 0, n, toViewer, null, side);
        // cell is read as {u0, v0, u1, v1}: the two u edges across the ribbon and the middle v
        // along it.
        float[] u = {cell[0], cell[2]};
        float v = (cell[1] + cell[3]) / 2;
        for (int i = 0; i + 1 < n; i++) {
            // Given the previous side, so the next one is flipped to agree and the ribbon does not
            // twist.
            side(at, i + 1, n, toViewer, side, nextSide);
            // Eased, so the ribbon bends past a joint instead of folding at it.
            ease(side, nextSide);
            float half = width / 2 * (float) Math.pow(1.0f - age[i], NARROW);
            float nextHalf = width / 2 * (float) Math.pow(1.0f - age[i + 1], NARROW);
            int color = FaceFx.argb(rgb, brightness * glow[i] * (float) Math.pow(1.0f - age[i], FADE));
            int nextColor = FaceFx.argb(rgb, brightness * glow[i + 1] * (float) Math.pow(1.0f - age[i + 1], FADE));
            float[] start = at[i];
            float[] end = at[i + 1];
            // Corners go start +, start -, end -, end +, so each quad winds once around its edge.
            out.vertex(start[0] + side[0] * half, start[1] + side[1] * half, start[2] + side[2] * half, u[0], v, color);
            out.vertex(start[0] - side[0] * half, start[1] - side[1] * half, start[2] - side[2] * half, u[1], v, color);
            out.vertex(end[0] - nextSide[0] * nextHalf, end[1] - nextSide[1] * nextHalf, end[2] - nextSide[2] * nextHalf, u[1], v, nextColor);
            out.vertex(end[0] + nextSide[0] * nextHalf, end[1] + nextSide[1] * nextHalf, end[2] + nextSide[2] * nextHalf, u[0], v, nextColor);
            // This quad's far edge becomes the next quad's near edge.
            System.arraycopy(nextSide, 0, side, 0, 3);
        }
    }

    /** Blends a joint's side with the one before, keeping most of the earlier direction. */
    private static void ease(float[] before, float[] side) {
        // When the blend cancels to nearly nothing, side keeps its own unblended value.
        float x = before[0] * 0.7f + side[0] * 0.3f;
        float y = before[1] * 0.7f + side[1] * 0.3f;
        float z = before[2] * 0.7f + side[2] * 0.3f;
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length > 1.0e-6f) {
            side[0] = x / length;
            side[1] = y / length;
            side[2] = z / length;
        }
    }

    /**
     * The unit direction the ribbon spreads along at point {@code i} - perpendicular to both the
     * line through its neighbours and the direction to the viewer - flipped to agree with
     * {@code before} when one is given.
     */
    private static void side(float[][] at, int i, int n, float[] toViewer, float[] before, float[] out) {
        float[] prev = at[Math.max(0, i - 1)];
        // The first point's tangent reaches to point 2 when there is one, and to point 1 when
        // there are only two.
        float[] next = at[Math.min(n - 1, i == 0 ? 2 : i + 1)];
        float tx = prev[0] - next[0];
        float ty = prev[1] - next[1];
        float tz = prev[2] - next[2];
        float vx = toViewer != null ? toViewer[0] : -at[i][0]; // otherwise toward the origin
        float vy = toViewer != null ? toViewer[1] : -at[i][1];
        float vz = toViewer != null ? toViewer[2] : -at[i][2];
        // Cross product of the tangent and the view direction: perpendicular to both.
        float sx = ty * vz - tz * vy;
        float sy = tz * vx - tx * vz;
        float sz = tx * vy - ty * vx;
        float length = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (length < 1.0e-6f) {
            if (before != null) { // the viewer is down the line - carry the last side rather than guess one
                System.arraycopy(before, 0, out, 0, 3);
            } else { // arbitrary, but stable
                out[0] = 1;
                out[1] = 0;
                out[2] = 0;
            }
            return;
        }
        // Flipped so it points the same way as the previous side, never more than 90 degrees from
        // it.
        float sign = before != null && sx * before[0] + sy * before[1] + sz * before[2] < 0 ? -1 : 1;
        out[0] = sign * sx / length;
        out[1] = sign * sy / length;
        out[2] = sign * sz / length;
    }

    /** Where a point on the trail is, in the space the ribbon is drawn in. */
    public interface Place {
        void at(double px, double py, double pz, float[] out);
    }
}
