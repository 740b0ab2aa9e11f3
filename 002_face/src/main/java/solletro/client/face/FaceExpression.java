package solletro.client.face;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One expression the face can take: a left and a right eye shape plus a set of
 * continuous values, so that expressions can be blended and moves can animate
 * between them.
 *
 * <h3>Coordinates</h3>
 * Every value reads the same way regardless of which face "part" it drives. A
 * value of {@code 0} is the quiet, resting state of that quality and larger
 * values are "more": more smile, more hurt, more tremble. The one exception is
 * {@link #SLANT}, which runs across a line — positive reads like a smile and
 * negative reads like a frown.
 *
 * <h3>Rate</h3>
 * {@link #blinkPace()} picks how often the eyes blink. NaN means unspecified.
 */
public final class FaceExpression {

    // ---------------------------------------------------------------------
    // Values
    // ---------------------------------------------------------------------

    /** {@code 0} wide open, {@code 1} shut. */
    public static final int LID = 0;
    /** {@code >0} smiling upturn, {@code <0} sad downturn. */
    public static final int SLANT = 1;
    public static final int LOWER = 2;
    /** {@code 1}: eyes smile. */
    public static final int SMILE = 3;
    /** {@code 0} normal, {@code 1} staring, {@code >1} wider-than-normal stare. */
    public static final int WIDE = 4;
    /** pupils to the right. */
    public static final int LOOK_X = 5;
    /** pupils down. */
    public static final int LOOK_Y = 6;
    /** slant alternates between smile and sad. */
    public static final int SWING = 7;
    /** whole eye jitters (fear, cold); small value ~0.1-0.3, large ~1. */
    public static final int TREMBLE = 8;
    /** how raised each brow is: -1 down/fierce, 0 relaxed, 1 raised/surprised. */
    public static final int BROW_RIGHT = 9;
    /**
     * Same range as BROW_RIGHT; brow(int) and mirrored() treat the two as a pair.
     */
    public static final int BROW_LEFT = 10;
    /** head tilt, -1 left to 1 right. */
    public static final int TILT = 11;
    /** pinkness under the face, 0-1. */
    public static final int BLUSH = 12;
    /** tears from the eyes, 0-1. */
    public static final int TEARS = 13;
    /** sweat drops at the temples, 0-1. */
    public static final int SWEAT = 14;
    /** dark crescents under the eyes, 0-1: fatigue. */
    public static final int BAGS = 15;
    /** eyebrows furrow harder with the same shape and brow position: anger > worry. */
    public static final int ANGER = 16;
    /** highlight sparkles in each {@link FaceForm#OPEN} eye, 0 off to 1 lit: excitement, pride. */
    public static final int SPARKLE = 17;
    /** how shut each eye is for a movement wink: 0 open, 1 fully shut. */
    public static final int WINK_RIGHT = 18;
    /**
     * Same range as WINK_RIGHT; wink(int, float) and mirrored() treat the two as a pair.
     */
    public static final int WINK_LEFT = 19;
    /** head sway, -1 to 1. */
    public static final int BOB = 20;
    /** Number of values every expression carries. */
    static final int PARTS = 21;

    // ---------------------------------------------------------------------
    // Startles
    // ---------------------------------------------------------------------

    /** No startle. */
    public static final int CALM = 0;
    /** Wide, startled eyes. */
    public static final int HURT = 1;
    /** Shocked startle. */
    public static final int SHOCK = 2;

    // ---------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------

    private final boolean look;
    private final FaceShape right;
    private final FaceShape left;
    /**
     * Always exactly PARTS floats, indexed by the part constants. PARTS must stay one more than
     * the highest index (BOB is 20), or with() on a newly added part throws
     * ArrayIndexOutOfBoundsException.
     */
    private final float[] values;
    private final int startle;
    private final float blinkPace;

    /**
     * Stores the array as given. Every caller passes a fresh or cloned array, and that is what
     * keeps each instance, shared stock constants included, unchanged after construction.
     */
    private FaceExpression(boolean look, FaceShape right, FaceShape left,
                           float[] values, int startle, float blinkPace) {
        this.look = look;
        this.right = right;
        this.left = left;
        this.values = values;
        this.startle = startle;
        this.blinkPace = blinkPace;
    }

    /** A resting expression that sets the eyes, with both eyes open and every part at zero. */
    public static FaceExpression of() {
        // A NaN pace leaves blinking unspecified while look stays true.
        return new FaceExpression(true, FaceForm.OPEN, FaceForm.OPEN, new float[PARTS], CALM, Float.NaN);
    }

    /** An expression that only paces the blinking, leaving every eye alone. */
    public static FaceExpression rate(float blinkPace) {
        // The only factory that sets look to false; every builder carries look forward unchanged.
        return new FaceExpression(false, FaceForm.OPEN, FaceForm.OPEN, new float[PARTS], CALM, blinkPace);
    }

    /** Whether this expression sets the eyes, rather than only pacing the blinking. */
    public boolean look() {
        return look;
    }

    // ---------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------

    /** The shape drawn for the given eye ({@code 0} right, {@code 1} left). */
    public FaceShape form(int eye) {
        // Any eye other than 0 reads the left shape.
        return eye == 0 ? right : left;
    }

    /** Which startle pose this shape wants: {@link #CALM}, {@link #HURT} or {@link #SHOCK}. */
    public int startle() {
        return startle;
    }

    /** Eye blink pacing relative to the base blink rate; NaN is unspecified. */
    public float blinkPace() {
        return blinkPace;
    }

    /** Reads one of the parts above by index. */
    public float part(int part) {
        return values[part];
    }

    /** How shut both eyes are, {@code 0} open to {@code 1} shut. */
    public float lid() {
        return values[LID];
    }

    /** How wide both eyes are: {@code 0} normal, {@code 1} staring. */
    public float wide() {
        return values[WIDE];
    }

    /** How far one brow is raised, {@code 0} resting. */
    public float brow(int eye) {
        // As in form(int), any eye other than 0 means the left brow.
        return values[eye == 0 ? BROW_RIGHT : BROW_LEFT];
    }

    // ---------------------------------------------------------------------
    // Composition: builders set a part and hand back a new expression.
    // ---------------------------------------------------------------------

    /** Sets one part. The escape hatch for anything the shortcuts below do not cover. */
    public FaceExpression with(int part, float value) {
        // Cloning first leaves this expression untouched, so a builder chain on a stock constant
        // such as NEUTRAL makes a new pose instead of editing the constant. An index outside 0 to
        // PARTS - 1 throws ArrayIndexOutOfBoundsException.
        float[] next = values.clone();
        next[part] = value;
        return new FaceExpression(look, right, left, next, startle, blinkPace);
    }

    /** Both eyes shut by this much: {@code 0} open, {@code 1} shut. */
    public FaceExpression lids(float amount) {
        return with(LID, amount);
    }

    /** Both eyes angled by this much: {@code >0} smiling, {@code <0} sad. */
    public FaceExpression slant(float amount) {
        return with(SLANT, amount);
    }

    public FaceExpression lower(float amount) {
        return with(LOWER, amount);
    }

    public FaceExpression smile(float amount) {
        return with(SMILE, amount);
    }

    public FaceExpression wide(float amount) {
        return with(WIDE, amount);
    }

    /** The pupils. {@code 0,0} looks straight out. */
    public FaceExpression pupils(float x, float y) {
        return with(LOOK_X, x).with(LOOK_Y, y);
    }

    public FaceExpression swing(float amount) {
        return with(SWING, amount);
    }

    /** The jitter amount. */
    public FaceExpression tremble(float amount) {
        return with(TREMBLE, amount);
    }

    /** Both brows alike: {@code 0} relaxed, {@code 1} raised, {@code -1} down and fierce. */
    public FaceExpression brows(float amount) {
        return with(BROW_RIGHT, amount).with(BROW_LEFT, amount);
    }

    /** Right, then left brow. */
    public FaceExpression brows(float right, float left) {
        return with(BROW_RIGHT, right).with(BROW_LEFT, left);
    }

    public FaceExpression tilt(float amount) {
        return with(TILT, amount);
    }

    public FaceExpression blush(float amount) {
        return with(BLUSH, amount);
    }

    public FaceExpression tears(float amount) {
        return with(TEARS, amount);
    }

    public FaceExpression sweat(float amount) {
        return with(SWEAT, amount);
    }

    public FaceExpression bags(float amount) {
        return with(BAGS, amount);
    }

    public FaceExpression anger(float amount) {
        return with(ANGER, amount);
    }

    public FaceExpression sparkle(float amount) {
        return with(SPARKLE, amount);
    }

    public FaceExpression bob(float amount) {
        return with(BOB, amount);
    }

    /** Both eyes the same shape. */
    public FaceExpression form(FaceShape shape) {
        return forms(shape, shape);
    }

    /** Each eye its own shape: {@code right}, then {@code left}. */
    public FaceExpression forms(FaceShape right, FaceShape left) {
        // Clones the parts even though they do not change, so no two instances share an array.
        return new FaceExpression(look, right, left, values.clone(), startle, blinkPace);
    }

    public FaceExpression form(int eye, FaceShape shape) {
        // As with form(int), eye 0 replaces the right shape and any other value replaces the left.
        return eye == 0 ? forms(shape, left) : forms(right, shape);
    }

    /** How the eyes startle out if this expression changes in: {@link #CALM}, {@link #HURT} or {@link #SHOCK}. */
    public FaceExpression startles(int startle) {
        // The value is stored as given; nothing checks that it is CALM, HURT or SHOCK.
        return new FaceExpression(look, right, left, values.clone(), startle, blinkPace);
    }

    /** Eye blinking pace relative to the base rate. */
    public FaceExpression blinks(float pace) {
        // 0 is a set pace, distinct from NaN, which leaves the pace unspecified; many stock looks
        // below use 0.
        return new FaceExpression(look, right, left, values.clone(), startle, pace);
    }

    /** Shuts one eye for a wink: {@code eye} 0 right, 1 left; {@code amount} 0 open, 1 fully shut. */
    public FaceExpression wink(int eye, float amount) {
        // Any eye other than 0 winks the left.
        return with(eye == 0 ? WINK_RIGHT : WINK_LEFT, amount);
    }

    /** Glances the pupils toward one side: {@code 0} leaves the expression as it is, otherwise the side scales the sideways look. */
    public FaceExpression toward(int side) {
        // The side scales 0.45: side 1 gives 0.45, -1 gives -0.45, 2 gives 0.9. Side 0 returns
        // this same instance rather than a copy. LOOK_Y is kept as it was.
        return side == 0 ? this : with(LOOK_X, 0.45f * side);
    }

    /**
     * This expression seen in a mirror: the eye shapes, brows and winks swap
     * sides and the sideways look flips.
     */
    public FaceExpression mirrored() {
        // The swaps read from the untouched values array, not from next, so the second assignment
        // of each pair still sees the original value. Every other part, tilt and bob included, is
        // copied unchanged.
        float[] next = values.clone();
        next[LOOK_X] = -next[LOOK_X];
        next[BROW_RIGHT] = values[BROW_LEFT];
        next[BROW_LEFT] = values[BROW_RIGHT];
        next[WINK_RIGHT] = values[WINK_LEFT];
        next[WINK_LEFT] = values[WINK_RIGHT];
        // Passing left and right in swapped order is what moves each eye shape to the other side.
        return new FaceExpression(look, left, right, next, startle, blinkPace);
    }

    // ---------------------------------------------------------------------
    // Whole-expression views (for blending between authored poses)
    // ---------------------------------------------------------------------

    /** A copy of the whole pose, indexed by the part constants above. */
    public float[] parts() {
        // A clone, so callers can edit the result, for example to blend two poses, without
        // touching this one.
        return values.clone();
    }

    /** A new expression replacing the whole pose, keeping the shapes and timing. */
    public FaceExpression withParts(float[] next) {
        // Clones the input so later writes to the caller's array do not reach this expression. The
        // length is not checked: next should hold PARTS values, or reading a later part throws.
        return new FaceExpression(look, right, left, next.clone(), startle, blinkPace);
    }

    @Override
    public boolean equals(Object o) {
        // Shapes compare by identity and blink pace by Float.compare, so two NaN paces count as
        // equal. Arrays.equals also compares the floats by bit pattern, so NaN matches NaN and
        // 0.0f differs from -0.0f.
        return o instanceof FaceExpression e
                && e.look == look
                && e.right == right
                && e.left == left
                && e.startle == startle
                && Float.compare(e.blinkPace, blinkPace) == 0
                && Arrays.equals(e.values, values);
    }

    @Override
    public int hashCode() {
        // Leaves out look and blinkPace. Equal expressions still hash alike, since everything
        // hashed also takes part in equals.
        return Arrays.hashCode(values) * 31 + right.hashCode() * 7 + left.hashCode() + startle;
    }

    @Override
    public String toString() {
        // Leaves out look and blink pace, so expressions differing only in those print alike.
        return "FaceExpression[" + right + "/" + left + " " + Arrays.toString(values)
                + (startle != CALM ? " startle " + startle : "") + "]";
    }

    // ---------------------------------------------------------------------
    // The stock expressions
    // ---------------------------------------------------------------------
    //
    // A base library of moods, looked up by name (see LOOKS below).

    /** Not a pose at all, and no blink pace either. */
    public static final FaceExpression NOTHING = FaceExpression.rate(Float.NaN);

    public static final FaceExpression NEUTRAL = of();

    public static final FaceExpression SLEEPY = of()
            .lids(0.5f).pupils(0f, 0.15f).brows(-0.25f).tilt(0.3f).bags(0.4f).blinks(0.6f);
    public static final FaceExpression SHUT = of()
            .form(FaceForm.LINE).brows(-0.2f).blinks(0f);
    public static final FaceExpression ZEN = of()
            .form(FaceForm.CUP).brows(0.3f).blush(0.25f).blinks(0f);

    public static final FaceExpression FOCUSED = of()
            .lids(0.3f).lower(0.2f).brows(-0.45f).tilt(-0.4f);
    public static final FaceExpression SQUINT = of()
            .lids(0.45f).lower(0.35f).brows(-0.4f).tilt(-0.2f);
    public static final FaceExpression DETERMINED = of()
            .slant(0.8f).lids(0.15f).brows(-0.7f).tilt(-1f);
    public static final FaceExpression FURIOUS = of()
            .slant(1f).lids(0.2f).lower(0.15f).brows(-1f).tilt(-1f)
            .anger(1f).tremble(0.25f).blinks(0f);
    public static final FaceExpression MENACING = of()
            .slant(0.6f).lids(0.5f).brows(-0.8f).tilt(-1f).blinks(0.5f);

    public static final FaceExpression WORRIED = of()
            .slant(-0.7f).lids(0.1f).pupils(0f, 0.1f).brows(0.55f).tilt(1f);
    public static final FaceExpression NERVOUS = of()
            .slant(-0.5f).brows(0.6f).tilt(1f).sweat(1f).swing(0.4f);
    public static final FaceExpression SAD = of()
            .slant(-1f).lids(0.35f).pupils(0f, 0.35f).brows(0.35f).tilt(1f).blinks(0.7f);
    public static final FaceExpression CRYING = of()
            .slant(-1f).lids(0.4f).pupils(0f, 0.3f).brows(0.5f).tilt(1f).tears(1f).blinks(0.5f);

    public static final FaceExpression HAPPY = of()
            .smile(1f).brows(0.6f).blush(0.35f).blinks(0.8f);
    public static final FaceExpression JOYFUL = of()
            .form(FaceForm.ARC).brows(0.8f).blush(0.6f).blinks(0f);
    public static final FaceExpression RELAXED = of()
            .lids(0.25f).brows(0.15f).blinks(0.7f);
    public static final FaceExpression SMUG = of()
            .lids(0.5f).smile(1f).brows(0.1f, 0.65f).pupils(-0.3f, 0f).blush(0.2f);
    public static final FaceExpression PROUD = of()
            .lids(0.25f).smile(1f).brows(0.45f).blush(0.3f).blinks(0.6f);

    public static final FaceExpression SLY = of()
            .lids(0.5f).pupils(0.5f, 0f).brows(-0.3f, 0.8f);
    public static final FaceExpression SNEAKY = of()
            .lids(0.35f).pupils(0.45f, 0f).brows(-0.35f).tilt(-0.3f).swing(0.25f);
    public static final FaceExpression CURIOUS = of()
            .wide(0.5f).pupils(0.3f, -0.1f).brows(0.1f, 0.9f);
    /**
     * Right eye OPEN, left eye ARC, matching the "wink_left" alias below.
     */
    public static final FaceExpression WINK = of()
            .forms(FaceForm.OPEN, FaceForm.ARC).smile(1f).brows(0.3f, -0.1f).blush(0.3f).blinks(0f);

    public static final FaceExpression SURPRISED = of()
            .wide(1f).pupils(0f, -0.15f).brows(1.2f).blinks(0f);
    public static final FaceExpression SHOCKED = of()
            .form(FaceForm.BLANK).wide(1f).brows(1.4f).sweat(0.8f).blinks(0f);
    public static final FaceExpression SCARED = of()
            .wide(0.5f).slant(-0.3f).tremble(1f).brows(0.9f).tilt(1f).sweat(1f).blinks(0f);
    public static final FaceExpression SPARKLY = of()
            .wide(0.5f).pupils(0f, -0.15f).sparkle(1f).brows(0.8f).blinks(0.5f);
    public static final FaceExpression EXCITED = of()
            .wide(0.5f).sparkle(1f).brows(1f).blush(0.5f).blinks(0.6f);

    public static final FaceExpression PAIN = of()
            .form(FaceForm.PRESS).brows(-0.5f).tilt(1f).tears(0.35f).blinks(0f);
    public static final FaceExpression WINCE = of()
            .lids(0.5f).lower(0.2f).slant(0.3f).brows(-0.5f).tilt(1f).blinks(0f);
    public static final FaceExpression STRAIN = of()
            .slant(0.5f).lids(0.35f).lower(0.3f).brows(-0.6f).tilt(1f).sweat(0.8f);
    public static final FaceExpression DIZZY = of()
            .form(FaceForm.SPIRAL).brows(0.35f).tilt(0.5f).sweat(0.3f).blinks(0f);
    public static final FaceExpression KNOCKED = of()
            .form(FaceForm.CROSS).brows(-0.3f).tilt(0.5f).blinks(0f);
    public static final FaceExpression LOVE = of()
            .form(FaceForm.HEART).brows(0.7f).blush(1f).blinks(0f);

    public static final FaceExpression TIRED = of()
            .lids(0.55f).pupils(0f, 0.2f).brows(-0.15f).tilt(0.6f).bags(1f).blinks(0.5f);
    public static final FaceExpression SICK = of()
            .lids(0.4f).slant(-0.5f).bags(0.8f).brows(0.4f).tilt(1f).sweat(0.5f).swing(0.25f).blinks(0.6f);
    public static final FaceExpression BORED = of()
            .lids(0.55f).lower(0.1f).pupils(0.45f, 0f).brows(-0.1f).blinks(0.5f);
    public static final FaceExpression COLD = of()
            .lids(0.3f).tremble(0.6f).brows(0.5f).tilt(1f).blush(0.8f).blinks(2f);
    public static final FaceExpression HOT = of()
            .lids(0.45f).slant(-0.3f).sweat(1f).blush(0.6f).brows(0.2f).tilt(0.6f).blinks(0.7f);

    public static final FaceExpression BLINDED = of()
            .lids(0.4f).lower(0.25f).swing(0.5f).brows(0.3f).tilt(0.6f);
    public static final FaceExpression WARY = of()
            .lids(0.25f).swing(0.4f).brows(-0.3f).tilt(-0.3f);

    /** The flinch on a change into a startled pose. */
    public static final FaceExpression STARTLE = of().startles(HURT).blinks(0f);
    public static final FaceExpression STARTLE_SHOCK = of().startles(SHOCK).blinks(0f);

    /** Stock looks by name, lowercase with underscores. */
    public static final Map<String, FaceExpression> LOOKS = looks();

    /** Every stock look plus a handful of alias names. */
    public static final Map<String, FaceExpression> NAMED = named();

    private static Map<String, FaceExpression> looks() {
        Map<String, FaceExpression> m = new LinkedHashMap<>();
        m.put("neutral", NEUTRAL);
        m.put("happy", HAPPY);
        m.put("joyful", JOYFUL);
        m.put("excited", EXCITED);
        m.put("sparkly", SPARKLY);
        m.put("love", LOVE);
        m.put("proud", PROUD);
        m.put("smug", SMUG);
        m.put("relaxed", RELAXED);
        m.put("zen", ZEN);
        m.put("wink", WINK);
        m.put("sly", SLY);
        m.put("sneaky", SNEAKY);
        m.put("curious", CURIOUS);
        m.put("focused", FOCUSED);
        m.put("squint", SQUINT);
        m.put("determined", DETERMINED);
        m.put("furious", FURIOUS);
        m.put("menacing", MENACING);
        m.put("strain", STRAIN);
        m.put("surprised", SURPRISED);
        m.put("shocked", SHOCKED);
        m.put("scared", SCARED);
        m.put("nervous", NERVOUS);
        m.put("worried", WORRIED);
        m.put("sad", SAD);
        m.put("crying", CRYING);
        m.put("pain", PAIN);
        m.put("wince", WINCE);
        m.put("dizzy", DIZZY);
        m.put("knocked", KNOCKED);
        m.put("sick", SICK);
        m.put("tired", TIRED);
        m.put("sleepy", SLEEPY);
        m.put("bored", BORED);
        m.put("cold", COLD);
        m.put("hot", HOT);
        m.put("blinded", BLINDED);
        m.put("wary", WARY);
        m.put("shut", SHUT);
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, FaceExpression> named() {
        // Starting from LOOKS keeps every stock name, in its order, ahead of the aliases. No alias
        // key repeats a stock name, so no stock entry is replaced.
        Map<String, FaceExpression> m = new LinkedHashMap<>(LOOKS);
        m.put("cross", DETERMINED);
        m.put("calm", NEUTRAL);
        // Same pose as NEUTRAL at 4.5 times the base blink pace.
        m.put("flutter", NEUTRAL.blinks(4.5f));
        m.put("narrow", FOCUSED);
        m.put("wink_left", WINK);
        // WINK draws the ARC on the left eye. Mirroring moves it to the right and swaps the brows
        // to -0.1 right and 0.3 left.
        m.put("wink_right", WINK.mirrored());
        m.put("startled", SURPRISED);
        m.put("glum", SAD);
        m.put("uneasy", NERVOUS);
        m.put("cheery", HAPPY);
        m.put("intent", FOCUSED);
        m.put("aghast", SHOCKED);
        m.put("hurting", PAIN);
        m.put("drowsy", SLEEPY);
        m.put("laugh", JOYFUL);
        m.put("angry", FURIOUS);
        // Sideways glances: the pupils turn to one side, brows slightly raised.
        m.put("glance_left", NEUTRAL.pupils(-0.55f, 0f).brows(0.1f));
        m.put("glance_right", NEUTRAL.pupils(0.55f, 0f).brows(0.1f));
        return Collections.unmodifiableMap(m);
    }

    /** The stock names, in order. */
    public static List<String> lookNames() {
        // An immutable snapshot of the stock names only; aliases that exist only in NAMED are not
        // included.
        return List.copyOf(LOOKS.keySet());
    }
}
