/*
 * Holds a player's per-tick motion state plus tick stamps of one-shot events, with NEVER meaning
 * the event has not happened. begin opens a tick by stamping it and resetting continuous flags and
 * amounts. Event stamps and several fields, including grounded, crouching, fishing, biting and
 * hurtFromFront, persist across begin. since and fresh turn stamps into ages, and the weight
 * helpers grade landings and falls.
 */
package solletro.client.animation;

public final class MotionSignals {
    /**
     * Sentinel for event stamps that have never been set.
     */
    public static final int NEVER = Integer.MIN_VALUE;
    public static final int LIGHT = 1;
    public static final int MEDIUM = 2;
    public static final int HEAVY = 3;
    /**
     * Fall grades reuse the values 1..3 but form a separate scale from the landing grades above.
     */
    public static final int FALL = 1;
    public static final int FREE_FALL = 2;
    public static final int HARD_FALL = 3;
    /**
     * Kinds stored in thrown when threw is stamped.
     */
    public static final int TOSS = 1;
    public static final int PEARL = 2;
    public static final int BREW = 3;

    /**
     * Stays NEVER until begin runs, which keeps fresh false.
     */
    public int tick = Integer.MIN_VALUE;
    public boolean grounded = true;
    public int fallWeight;
    public float fallDistance;
    public boolean waterBelow;
    public boolean lavaBelow;
    public boolean surfaceSwimming;
    public boolean submergedSwimming;
    public boolean swimSprint;
    public int swimVertical;
    public boolean shallowWater;
    public boolean climbing;
    public int climbDirection;
    public boolean crawling;
    public boolean elytra;
    public float elytraSpeed;
    public float elytraBank;
    public boolean creativeFlight;
    public boolean fastFlight;
    public boolean onFence;
    public boolean running;
    public float runSeconds;
    public boolean crouching;
    public boolean moving;
    public float walkForward;
    public float walkLeft;
    public boolean mining;
    public boolean chargingCrossbow;
    public boolean chargingSpear;
    public boolean chargingTrident;
    public boolean mapView;
    public boolean musicNearby;
    public float stillSeconds;
    public boolean freezing;
    public boolean fishing;
    public boolean biting;

    public int jumped = NEVER;
    public boolean jumpMoving;
    public int landed = NEVER;
    public int landingWeight;
    public int runStarted = NEVER;
    public int runStopped = NEVER;
    public int crouched = NEVER;
    public int stoodUp = NEVER;
    public int splashed = NEVER;
    public int boosted = NEVER;
    public int swapped = NEVER;
    public int equipped = NEVER;
    public int interacted = NEVER;
    public int threw = NEVER;
    /**
     * Kind of the last throw; 0 until any throw is recorded.
     */
    public int thrown;
    public int ignited = NEVER;
    public int sheared = NEVER;
    public int released = NEVER;
    public int hurled = NEVER;
    public int lunged = NEVER;
    public int cast = NEVER;
    public int reeled = NEVER;
    public int hurt = NEVER;
    public boolean hurtFromFront = true;
    public int idleEvent = NEVER;

    public static int since(int moment, int now) {
        // Age in ticks: stamp 100 at tick 103 gives 3. A stamp of NEVER, or one later than now,
        // reads as Integer.MAX_VALUE.
        return moment == NEVER || now < moment ? Integer.MAX_VALUE : now - moment;
    }

    public boolean fresh(int now) {
        // True when begin ran this tick or the previous one: tick 50 is fresh at 51 but not at 52.
        return tick != NEVER && now >= tick && now - tick <= 1;
    }

    void begin(int tick) {
        this.tick = tick;
        elytra = creativeFlight = fastFlight = climbing = crawling = onFence = running = moving = musicNearby = false;
        elytraSpeed = elytraBank = runSeconds = walkForward = walkLeft = stillSeconds = 0.0F;
        freezing = false;
        fallWeight = 0;
        fallDistance = 0.0F;
        waterBelow = lavaBelow = false;
        surfaceSwimming = submergedSwimming = swimSprint = false;
        swimVertical = 0;
        shallowWater = false;
        climbDirection = 0;
        mining = chargingCrossbow = chargingSpear = chargingTrident = mapView = false;
    }

    public static int landingWeight(float distance, float speed,
            float mediumDistance, float mediumSpeed, float heavyDistance, float heavySpeed) {
        // Either distance or speed alone reaches a grade, and HEAVY is checked first. So a short
        // drop at heavySpeed is HEAVY.
        return distance >= heavyDistance || speed >= heavySpeed
                ? HEAVY : distance >= mediumDistance || speed >= mediumSpeed ? MEDIUM : LIGHT;
    }

    public static int fallWeight(float distance, float speed,
            float freeDistance, float freeSpeed, float hardDistance, float hardSpeed) {
        // Same rule as landingWeight: reaching either hard threshold gives HARD_FALL before the
        // free thresholds are checked.
        return distance >= hardDistance || speed >= hardSpeed ? HARD_FALL
                : distance >= freeDistance || speed >= freeSpeed ? FREE_FALL : FALL;
    }
}
