package solletro.client.face;

/** Timed overrides for the face: lid closure, pupil glance, brow lift, a held
 *  reaction and a held look. Each override lasts until its time runs out. */
public final class FacePreview {
    /** Lid override; -1 means none. */
    private static volatile float closure = -1f;
    /**
     * Starts at 0, which is always in the past, so no override is active at load.
     */
    private static volatile long until;
    /** Pupil override, in texels. */
    private static volatile int glance;
    private static volatile long glanceUntil;
    /** Brow override, in texels. */
    private static volatile int brows;
    private static volatile long browsUntil;
    /** Reaction override: the trigger id to show. */
    private static volatile String reaction;
    private static volatile long reactionUntil;
    /** Look override: the look name to show. */
    private static volatile String look;
    private static volatile long lookUntil;

    private FacePreview() {}

    /** Force the lid closure (clamped to 0..1) for {@code millis}. */
    public static void show(float lidClosure, long millis) {
        closure = Math.max(0f, Math.min(1f, lidClosure));
        until = System.currentTimeMillis() + millis;
    }

    static float closure() {
        // -1 is the "no override" value because 0 is a valid closure.
        return System.currentTimeMillis() < until ? closure : -1f;
    }

    /** Force the pupil side-shift (in texels, clamped to -1..1) for {@code millis}. */
    public static void glance(int texels, long millis) {
        glance = Math.max(-1, Math.min(1, texels));
        glanceUntil = System.currentTimeMillis() + millis;
    }

    /** Force the brow lift (in texels, clamped to 0..1) for {@code millis}. */
    public static void brows(int texels, long millis) {
        brows = Math.max(0, Math.min(1, texels));
        browsUntil = System.currentTimeMillis() + millis;
    }

    static int brows() {
        // Integer.MIN_VALUE marks "no override" since 0 and -1 are valid values.
        return System.currentTimeMillis() < browsUntil ? brows : Integer.MIN_VALUE;
    }

    static int glance() {
        return System.currentTimeMillis() < glanceUntil ? glance : Integer.MIN_VALUE;
    }

    /** Hold a reaction for {@code millis} (null lets it go). */
    public static void reaction(String id, long millis) {
        reaction = id;
        // A null id gets deadline 0 so it expires at once.
        reactionUntil = id == null ? 0 : System.currentTimeMillis() + millis;
    }

    static String reaction() {
        // The field is read once so the null check and the returned value agree.
        String id = reaction;
        return id != null && System.currentTimeMillis() < reactionUntil ? id : null;
    }

    /** Hold a look for {@code millis} (null lets it go). */
    public static void look(String name, long millis) {
        look = name;
        lookUntil = name == null ? 0 : System.currentTimeMillis() + millis;
    }

    static FaceExpression look() {
        String name = look;
        return name != null && System.currentTimeMillis() < lookUntil ? FaceLibrary.look(name) : null;
    }

    /** Apply any active lid, glance and brow overrides to a resolved frame. */
    static FaceReactions.Frame apply(FaceReactions.Frame frame) {
        float lids = closure();
        int glance = glance();
        int brows = brows();
        // With nothing active, the same frame object is returned.
        if (lids < 0 && glance == Integer.MIN_VALUE && brows == Integer.MIN_VALUE) return frame;
        float lift = brows != Integer.MIN_VALUE ? brows : Float.NaN;
        FaceReactions.Frame out = lids >= 0 ? frame.withLids(lids) : frame;
        // One texel of glance is a pupil shift of 0.55; the vertical pupil position is kept.
        out = glance != Integer.MIN_VALUE ? out.withPupils(0.55f * glance, out.pupilY()) : out;
        // Both brows get the same lift.
        return Float.isNaN(lift) ? out : out.withBrows(lift, lift);
    }
}
