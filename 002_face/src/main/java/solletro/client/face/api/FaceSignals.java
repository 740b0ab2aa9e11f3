package solletro.client.face.api;

/** A player's face-relevant movement state and event moments. */
public interface FaceSignals {

    /** The sentinel for "this event has never happened". */
    int NEVER = Integer.MIN_VALUE;

    /** Landing weights. */
    int LIGHT = 1, MEDIUM = 2, HEAVY = 3;

    /** Fall tiers. */
    int FALL = 1, FREE_FALL = 2, HARD_FALL = 3;

    /** Throw kinds. */
    int TOSS = 1, PEARL = 2, BREW = 3;

    /** Ticks since an event moment; {@code Integer.MAX_VALUE} for the sentinel or a moment still ahead. */
    static int since(int moment, int now) {
        // NEVER is tested first because now - Integer.MIN_VALUE would overflow. Example: moment
        // 100 at now 103 gives 3. A future moment gives MAX_VALUE, so windowed checks never fire
        // for it.
        return moment == NEVER || now < moment ? Integer.MAX_VALUE : now - moment;
    }

    /** The tick these signals were captured on. */
    int tick();

    /** Whether the signals were captured this tick or the one before. */
    default boolean fresh(int now) {
        int tick = tick();
        // Checking now >= tick first keeps a future tick from counting. Example: tick 50 is fresh
        // at now 50 and 51 only.
        return tick != NEVER && now >= tick && now - tick <= 1;
    }

    // --- falling, swimming, climbing and flying ---

    /** Current fall-weight tier. */
    int fallWeight();

    boolean waterBelow();

    boolean lavaBelow();

    boolean surfaceSwimming();

    boolean submergedSwimming();

    boolean swimSprint();

    boolean shallowWater();

    int climbDirection();

    float elytraSpeed();

    float elytraBank();

    boolean creativeFlight();

    boolean fastFlight();

    boolean onFence();

    // --- ground state ---

    boolean running();

    float runSeconds();

    boolean moving();

    float walkForward();

    float walkLeft();

    boolean mining();

    boolean chargingCrossbow();

    boolean mapView();

    boolean musicNearby();

    float stillSeconds();

    boolean freezing();

    boolean fishing();

    boolean biting();

    // --- edges ---

    int jumped();

    boolean jumpMoving();

    int landed();

    int landingWeight();

    int runStarted();

    int runStopped();

    // --- one-shots ---

    int crouched();

    int splashed();

    int boosted();

    int swapped();

    int equipped();

    int interacted();

    int threw();

    int thrown();

    int ignited();

    int sheared();

    int released();

    int hurled();

    int lunged();

    int cast();

    int reeled();

    int hurt();

    boolean hurtFromFront();

    int idleEvent();
}
