package solletro.client.face;

/**
 * What the face remembers about one player from frame to frame: the surroundings from the
 * last world scan (each read with its own hysteresis band by {@link FaceObserver}), a recent
 * lightning flash and level-up, the look being held, the eased parts, the idle-glance weight
 * and the eye shapes on their way from one to the next.
 */
final class FaceMemory {
    /** When the player was last seen, in wall-clock milliseconds. */
    long seen;

    // Surroundings, kept between scans.
    boolean inRain, night, nether, end, deep, frosty, hot, flowery, eerie, overEdge;
    boolean hostileNear, creeperNear, wardenNear, adoring, campfire, watched;
    int hostileSide, watcherSide;

    private int tick = Integer.MIN_VALUE;
    /** The tick until which a lightning flash shows. */
    private int flashUntil = Integer.MIN_VALUE;
    private int level = -1;
    private int levelUp = Integer.MIN_VALUE;

    private FaceReactions.Winner held;
    private float heldSince;

    private float[] eased;
    private float easedAt;

    private float idle = -1f, idleAt, yaw, pitch, turnedAt = -Float.MAX_VALUE;

    private final FaceShape[] shown = new FaceShape[2];
    private final FaceShape[] coming = new FaceShape[2];
    private final float[] switchedAt = new float[2];

    /** A lightning bolt is in range: the flash shows for a startle's length. */
    void flash() {
        flashUntil = tick + (int) FaceReactions.STARTLE_TICKS;
    }

    /**
     * Moves the memory to {@code tickCount} and notes a level-up; {@code xpLevel} is -1 where
     * the level is not known. True once per tick: the world is scanned then.
     */
    boolean step(int tickCount, int xpLevel) {
        if (xpLevel >= 0) {
            if (level >= 0 && xpLevel > level) levelUp = tickCount;
            level = xpLevel;
        }
        if (tickCount == tick) return false;
        tick = tickCount;
        return true;
    }

    /** Copies the surroundings, the flash and the time since the last level-up into the cues. */
    void into(FaceCues c) {
        c.inRain = inRain;
        c.night = night;
        c.nether = nether;
        c.end = end;
        c.deep = deep;
        c.frosty = frosty;
        c.hot = hot;
        c.flowery = flowery;
        c.eerie = eerie;
        c.overEdge = overEdge;
        c.hostileNear = hostileNear;
        c.creeperNear = creeperNear;
        c.wardenNear = wardenNear;
        c.adoring = adoring;
        c.campfire = campfire;
        c.watched = watched;
        c.hostileSide = hostileSide;
        c.watcherSide = watcherSide;
        c.lightning = tick < flashUntil;
        c.sinceLevelUp = levelUp == Integer.MIN_VALUE ? FaceCues.NEVER
                : (int) Math.min(FaceCues.NEVER, (long) tick - levelUp);
    }

    /**
     * Keeps a winning look for at least {@link FaceTuning#HOLD} ticks: a new look of no higher
     * priority takes over only once the held one has shown that long.
     */
    FaceReactions.Winner hold(FaceReactions.Winner winner, float age) {
        if (held != null && !winner.look().equals(held.look())) {
            if (winner.priority() <= held.priority() && age >= heldSince
                    && age - heldSince < FaceTuning.HOLD) return held;
            heldSince = age;
        } else if (held == null) {
            heldSince = age;
        }
        held = winner;
        return winner;
    }

    /** Eases the parts toward {@code parts}, closing most of the gap in {@link FaceTuning#EASE} ticks. */
    float[] ease(float[] parts, float age) {
        if (eased == null || age < easedAt) {
            eased = parts.clone();
        } else {
            float k = share(age - easedAt);
            for (int i = 0; i < eased.length; i++) eased[i] += (parts[i] - eased[i]) * k;
        }
        easedAt = age;
        return eased.clone();
    }

    /**
     * The idle-glance weight, 0..1: glances fade in while the look is calm and the head has
     * rested {@link FaceTuning#TURN_REST} ticks since it last turned faster than
     * {@link FaceTuning#TURNING} degrees a tick, and fade out otherwise.
     */
    float idle(boolean calm, float headYaw, float headPitch, float age) {
        float dt = idle < 0f ? 0f : age - idleAt;
        if (dt > 0f && (Math.abs(headYaw - yaw) + Math.abs(headPitch - pitch)) / dt > FaceTuning.TURNING) {
            turnedAt = age;
        }
        float target = calm && age - turnedAt >= FaceTuning.TURN_REST ? 1f : 0f;
        idle = idle < 0f || dt < 0f ? target : idle + (target - idle) * share(dt);
        idleAt = age;
        yaw = headYaw;
        pitch = headPitch;
        return idle;
    }

    /**
     * Smooths a change of eye shape: over {@link FaceTuning#FORM_SWITCH} ticks the lid shuts on
     * the old shape and opens on the new one.
     */
    FaceReactions.Frame shapes(FaceReactions.Frame frame) {
        for (int side = 0; side < 2; side++) {
            FaceShape form = frame.form(side);
            float age = frame.age();
            if (shown[side] == null || age < switchedAt[side]) {
                shown[side] = form;
                coming[side] = null;
            } else if (!form.equals(coming[side] != null ? coming[side] : shown[side])) {
                // A change back to the shape still shown needs no switch.
                coming[side] = form.equals(shown[side]) ? null : form;
                switchedAt[side] = age;
            }
            if (coming[side] == null) continue;
            float t = (age - switchedAt[side]) / FaceTuning.FORM_SWITCH;
            if (t >= 1f) {
                shown[side] = coming[side];
                coming[side] = null;
                continue;
            }
            float shut = 1f - Math.abs(2f * t - 1f);
            float lid = Math.max(frame.lid(side), shut);
            frame = t < 0.5f ? frame.withEye(side, shown[side], lid) : frame.withEye(side, coming[side], lid);
        }
        return frame;
    }

    /** The share of a gap closed over {@code ticks}. */
    private static float share(float ticks) {
        return 1f - (float) Math.exp(-ticks / FaceTuning.EASE);
    }
}
