package solletro.client.animation;

import java.util.function.DoubleUnaryOperator;

/**
 * Finds the cycle phase in [0, 1) with the lowest cost: a coarse pass over the whole cycle,
 * then a finer pass around the best candidate.
 */
final class GaitPhaseMatcher {
    private GaitPhaseMatcher() {}

    static float match(float current, DoubleUnaryOperator cost) {
        float best = current;
        double bestCost = cost.applyAsDouble(current);
        // When the current phase has no finite cost, it is returned unchanged.
        if (!Double.isFinite(bestCost)) return current;

        for (int i = 1; i < 64; i++) {
            float candidate = wrap(current + i / 64.0F);
            double value = cost.applyAsDouble(candidate);
            // An improvement must exceed 1.0E-4, so on near-ties the current phase, or an earlier
            // candidate, is kept.
            if (Double.isFinite(value) && value < bestCost - 1.0E-4) {
                best = candidate;
                bestCost = value;
            }
        }
        float center = best;
        // Spans ±8/512 = ±1/64, one coarse step on each side, in steps of 1/512.
        for (int i = -8; i <= 8; i++) {
            float candidate = wrap(center + i / 512.0F);
            double value = cost.applyAsDouble(candidate);
            if (Double.isFinite(value) && value < bestCost - 1.0E-4) {
                best = candidate;
                bestCost = value;
            }
        }
        return best;
    }

    private static float wrap(float phase) {
        // -0.25 becomes 0.75 and 1.25 becomes 0.25.
        return phase - (float) Math.floor(phase);
    }
}
