package solletro.client.face;

/**
 * Seeded, time-driven motions of the eyes: glancing spells, a slow drift, a sway,
 * jitter and fidgets.
 */
public final class FaceLook {

    private FaceLook() {}

    /**
     * A glancing spell now and then, once per 800-tick slot, during which the gaze
     * swings from side to side. Returns {strength, x}: how strong the spell is, 0..1,
     * and the sideways offset scaled by it.
     */
    public static float[] spell(int seed, float ageTicks) {
        // A seeded phase in [0, 800).
        float t = ageTicks + Math.floorMod(FaceLids.mix(seed ^ 0x5bd1e995, 1), 800);
        int slot = (int) Math.floor(t / 800f);

        // A start can move up to 200 ticks before its slot, so the next slot's spell may already
        // be running. The previous slot's spell always ends before this slot.
        for (int k = slot + 1; k >= slot; k--) {
            int h = FaceLids.mix(seed ^ 0x27d4eb2f, k);
            float start = k * 800f + 200f * ((h & 0xFFFF) / 65535f - 0.5f) * 2f;
            // Each spell lasts 40 to 80 ticks.
            float length = 40f + 40f * ((h >>> 16 & 0xFFFF) / 65535f);
            float local = t - start;
            if (local < 0f || local >= length) continue;

            // Ramps in and out over 6 ticks, so strength is 0.5 at local tick 3.
            float strength = Math.min(1f, Math.min(local / 6f, (length - local) / 6f));
            float lap = 62f;
            // In each 62-tick lap the gaze holds left to 26, crosses right by 31, holds to 57,
            // then crosses back by 62. At p = 28.5, x is 0.
            float p = local % lap;
            float x = p < 26f ? -1f : p < 31f ? -1f + 2f * (p - 26f) / 5f
                    : p < 57f ? 1f : 1f - 2f * (p - 52f - 5f) / 5f;
            return new float[] { strength, x * strength };
        }
        return new float[] { 0f, 0f };
    }

    /**
     * The calm drift: a slow wave on its own 920-tick clock, offset by the seed.
     * Returns 0..0.25.
     */
    public static float drift(int seed, float ageTicks) {
        // The wave starts at 0 and peaks at 0.25 halfway through its 920 ticks.
        float t = (ageTicks + Math.floorMod(FaceLids.mix(seed, 7), 920)) / 920f;
        return 0.125f * (1f - (float) Math.cos(2 * Math.PI * t));
    }

    /**
     * A sway on an 18-tick period. Returns -1..1.
     */
    public static float sway(float ageTicks) {
        // Unseeded, so every piece sways in step.
        return (float) Math.sin(2 * Math.PI * ageTicks / 18.0);
    }

    /**
     * Jitter: a seeded wander between the offsets -1, 0 and 1, a new one every two ticks,
     * eased in over the first part of each step.
     *
     * @param axis 0 for x, anything else for y - each axis has its own wander
     * @return -1..1: how far to shift, as a fraction of the look's reach
     */
    public static float jitter(int seed, float ageTicks, int axis) {
        int salt = seed ^ (axis == 0 ? 0x68E31DA4 : 0x1B56C4E9);
        float steps = ageTicks / 2f;
        int step = (int) Math.floor(steps);
        // The previous step's target is this step's start, so the value is continuous at step
        // boundaries.
        float from = Math.floorMod(FaceLids.mix(salt, step - 1), 3) - 1;
        float to = Math.floorMod(FaceLids.mix(salt, step), 3) - 1;
        // Smoothstep over the first 0.6 of a step, 1.2 ticks, then held. A fraction of 0.3 lands
        // halfway.
        float t = Math.min(1f, (steps - step) / 0.6f);
        return from + (to - from) * t * t * (3f - 2f * t);
    }

    /**
     * A fidget: once per 650-tick slot, a 60-tick window in which one of {@code count}
     * fidgets plays. Returns its index, or -1 outside the window.
     */
    public static int fidget(int seed, float ageTicks, int count) {
        float every = 650f;
        float t = ageTicks + Math.floorMod(FaceLids.mix(seed ^ 0x3c6ef372, 3), (int) every);
        int slot = (int) Math.floor(t / every);
        int h = FaceLids.mix(seed ^ 0x1b873593, slot);
        // The window starts within the first 590 ticks, so it always ends inside its slot.
        float start = slot * every + ((h & 0xFFFF) / 65535f) * (every - 60f);
        float local = t - start;
        if (local < 0f || local >= 60f) return -1;
        // A count of 0 or less is treated as 1, which always gives fidget 0.
        return Math.floorMod(h >>> 16, Math.max(1, count));
    }
}
