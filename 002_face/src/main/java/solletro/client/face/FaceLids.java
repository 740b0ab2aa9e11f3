package solletro.client.face;

/**
 * When the eyes blink.
 *
 * <p>Blinks fall on their own seeded beat, one per slot of the mean interval, placed a
 * little off the slot's start, with now and then a second blink right after the first.
 */
public final class FaceLids {
    /** Length of a blink, in ticks. */ static final float BLINK = 5f;

    private FaceLids() {}

    /**
     * How closed the lids are at a moment, 0..1.
     *
     * @param seed seed of the piece being drawn
     * @param ageTicks how long the piece has been out
     * @param meanTicks the average blink interval
     */
    static float beat(int seed, float ageTicks, float meanTicks) {
        // a floor on the interval, so blinks never come too close together
        float mean = Math.max(12.5f, meanTicks);
        // A seeded phase in [0, mean) keeps pieces with different seeds from blinking together.
        float t = ageTicks + Math.floorMod(mix(seed, 0), Math.max(1, (int) mean));

        int slot = (int) Math.floor(t / mean);
        float closure = 0f;
        // A start moves up to 0.2 * mean off its slot, so the neighbouring slots can overlap t.
        // With mean 100, slot 3 starts between 280 and 320.
        for (int k = slot - 1; k <= slot + 1; k++) {
            int h = mix(seed, k);
            // the blink lands somewhere around its slot's start, not exactly on it
            float start = (k + 0.4f * ((h & 0xFFFF) / 65535f - 0.5f)) * mean;
            // Taking the max keeps overlapping blinks from closing past 1.
            closure = Math.max(closure, blink(t - start));
            // one slot in eight has a second blink following the first
            if (Math.floorMod(h >>> 16, 8) == 0) {
                // The second blink starts 7.5 ticks after the first, 2.5 after it ends.
                closure = Math.max(closure, blink(t - start - BLINK - 2.5f));
            }
        }
        return closure;
    }

    /** The closure of one blink a moment after it starts - a swift shut, a short hold, a slower open. */
    static float blink(float t) {
        // Shuts over 1.8 ticks, holds until 3, and opens by 5. At t = 4 it is 0.5.
        if (t <= 0f || t >= BLINK) return 0f;
        if (t < 1.8f) return t / 1.8f;
        return t < 3.0f ? 1f : (BLINK - t) / 2f;
    }

    /** A cheap integer hash mixer to spread beats; not cryptographic. */
    static int mix(int seed, int cycle) {
        // Int overflow wraps, and the same seed and cycle always give the same value.
        int h = seed * 0x9E3779B1 + cycle * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        return h ^ (h >>> 15);
    }
}
