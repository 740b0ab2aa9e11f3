package solletro.client.face;

/**
 * The numbers that shape how a face moves: blinking, idle glances, drift, the startle, gaze
 * limits, turning and the timing of the effects drawn over it. Kept together so the feel of the
 * face is tuned in one place.
 */
public final class FaceTuning {
    // Blinking.
    public static final float BLINK_CLOSE = 1.8f;
    public static final float BLINK_SHUT = 1.2f;
    public static final float BLINK_OPEN = 2.0f;
    public static final float BLINK_SPREAD = 0.4f;
    public static final int DOUBLE_ONE_IN = 8;
    public static final float DOUBLE_GAP = 2.5f;

    // Idle spell glances.
    public static final float SPELL_EVERY = 800.0f;
    public static final float SPELL_SPREAD = 200.0f;
    public static final float SPELL_MIN = 40.0f;
    public static final float SPELL_MAX = 80.0f;
    public static final float SPELL_FADE = 6.0f;
    public static final float SPELL_REST = 26.0f;
    public static final float SPELL_CROSS = 5.0f;
    public static final float SPELL_SWING = 0.45f;
    public static final float SPELL_LIDS = 0.3f;
    public static final float SPELL_PUPILS = 0.12f;
    public static final float SPELL_BROWS = 0.15f;
    // Resting pupil drift.
    public static final float DRIFT_CYCLE = 920.0f;
    public static final float DRIFT = 0.25f;

    // The startle.
    public static final float STARTLE = 12.0f;
    public static final int CLIP_FACE = 1135;
    public static final float STARTLE_WIDE_END = 4.0f;
    public static final float STARTLE_SQUEEZE_END = 11.0f;
    public static final float STARTLE_WHITES = 1.0f;
    public static final float STARTLE_PUPILS_UP = 0.35f;
    public static final float STARTLE_BROWS = 1.3f;
    public static final float STARTLE_SQUEEZE_BROWS = -0.35f;

    // Gaze limits, and how much of each look goes to the whites, pupils, brows and lids.
    public static final float GAZE_UP = 45.0f;
    public static final float GAZE_DOWN = 35.0f;
    public static final float GAZE_SIDE = 45.0f;
    public static final float UP_WHITES = 0.9f;
    public static final float UP_PUPILS = 0.45f;
    public static final float UP_BROWS = 0.55f;
    public static final float DOWN_LIDS = 0.45f;
    public static final float DOWN_PUPILS = 0.3f;
    public static final float DOWN_BROWS = 0.35f;
    public static final float SIDE_PUPILS = 0.55f;
    public static final float PAST_EDGE = 0.3f;

    public static final float TOWARD = 0.45f;
    public static final float SOLID_GLIDE = 0.5f;
    public static final float EASE = 3.0f;
    public static final float HOLD = 4.0f;
    public static final int CALM_FACE = 300;
    public static final float TURNING = 1.5f;
    public static final float TURN_REST = 12.0f;
    public static final float FORM_SWITCH = 2.0f;

    public static final float SLANT_STEP = 0.5f;
    public static final float CHEEK_ROWS = 1.0f;
    public static final float TILT_STEP = 0.5f;
    public static final float BROW_OVER_EYE = 0.5f;
    // Trembling.
    public static final float TREMBLE_STEP = 2.0f;
    public static final float TREMBLE = 0.25f;
    public static final float TREMBLE_DART = 0.6f;

    // Tears, sweat, anger and hearts.
    public static final float TEAR_FALL = 16.0f;
    public static final float TEAR_RUN = 1.5f;
    public static final float SWEAT_SLIDE = 36.0f;
    public static final float ANGER_PULSE = 6.0f;
    public static final float HEART_BEAT = 10.0f;

    public static final float MARK_SHOWS = 0.35f;

    // Idle fidgets.
    public static final float FIDGET_EVERY = 650.0f;
    public static final float FIDGET_LENGTH = 60.0f;

    // The sparkle's shape, as shares of its cell.
    public static final float SPARKLE_WIDTH = 0.3f;
    public static final float SPARKLE_INSET = 0.2f;
    public static final float SPARKLE_TOP = 0.22f;
    public static final float SPARKLE_BAR_END = 0.72f;
    public static final float SPARKLE_DOT_END = 0.43f;
    public static final float SPARKLE_LOW_TOP = 0.62f;
    public static final float SPARKLE_LOW_END = 0.8f;

    // Bobbing.
    public static final float BOB_CYCLE = 12.0f;
    public static final float BOB = 0.3f;

    /**
     * Only constants. Primitive static final values are compiled into every class that reads them,
     * so changing one needs those classes rebuilt too.
     */
    private FaceTuning() {
    }
}
