package solletro.client.face;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The named channels a face clip can write, and how named bones map onto the face.
 *
 * <p>Each channel arrives as a bone with an {x, y} sample; most channels read only y:
 *
 * <ul>
 *   <li>{@code face_mix} — how strongly the clip's face replaces the rig's expression. 0 leaves it
 *       alone, 1 owns the face.</li>
 *   <li>{@code face_blink_off} — past 0.5, blinking stops for the clip.</li>
 *   <li>{@code face_shape_<form>_<side>} — a {@link FaceShape} swapped onto that eye for the clip when
 *       its weight passes 0.5. {@code _right}/{@code _left} target one eye, a bare
 *       {@code face_shape_<form>} both.</li>
 *   <li>{@code face_look_<id>} — add that look's parts this many times.</li>
 *   <li>{@code face_pupils} (x and y) — offset the pupil independent of the gaze.</li>
 *   <li>{@code face_lids}, {@code face_slant}, {@code face_lower}, {@code face_cheeks},
 *       {@code face_wide}, {@code face_swing}, {@code face_tremble}, {@code face_lid_right},
 *       {@code face_lid_left}, {@code face_brows}, {@code face_brow_right}, {@code face_brow_left},
 *       {@code face_tilt}, {@code face_blush}, {@code face_tears}, {@code face_sweat},
 *       {@code face_bags}, {@code face_anger}, {@code face_sparkle}, {@code face_bob} — deltas added
 *       to the matching expression parts.</li>
 * </ul>
 *
 * <p>Every channel starts with the {@code face_} prefix, see {@link #isFaceBone}.
 */
public final class FaceChannels {

    public static final String PREFIX = "face_";

    public static final String MIX = "face_mix";
    public static final String LOOK = "face_look_";
    public static final String SHAPE = "face_shape_";
    public static final String PUPILS = "face_pupils";
    public static final String BLINK_OFF = "face_blink_off";

    /** An emotion channel and the expression parts it drives. */
    public static final Map<String, int[]> PARTS = parts();

    /**
     * Insertion order is kept. Several channels can feed one part: face_brows and face_brow_right
     * both add into BROW_RIGHT, so their deltas sum.
     */
    private static Map<String, int[]> parts() {
        Map<String, int[]> parts = new LinkedHashMap<>();
        parts.put("face_lids", new int[]{FaceExpression.LID});
        parts.put("face_lid_right", new int[]{FaceExpression.WINK_RIGHT});
        parts.put("face_lid_left", new int[]{FaceExpression.WINK_LEFT});
        parts.put("face_slant", new int[]{FaceExpression.SLANT});
        parts.put("face_lower", new int[]{FaceExpression.LOWER});
        parts.put("face_cheeks", new int[]{FaceExpression.SMILE});
        parts.put("face_wide", new int[]{FaceExpression.WIDE});
        parts.put("face_swing", new int[]{FaceExpression.SWING});
        parts.put("face_tremble", new int[]{FaceExpression.TREMBLE});
        parts.put("face_brows", new int[]{FaceExpression.BROW_RIGHT, FaceExpression.BROW_LEFT});
        parts.put("face_brow_right", new int[]{FaceExpression.BROW_RIGHT});
        parts.put("face_brow_left", new int[]{FaceExpression.BROW_LEFT});
        parts.put("face_tilt", new int[]{FaceExpression.TILT});
        parts.put("face_blush", new int[]{FaceExpression.BLUSH});
        parts.put("face_tears", new int[]{FaceExpression.TEARS});
        parts.put("face_sweat", new int[]{FaceExpression.SWEAT});
        parts.put("face_bags", new int[]{FaceExpression.BAGS});
        parts.put("face_anger", new int[]{FaceExpression.ANGER});
        parts.put("face_sparkle", new int[]{FaceExpression.SPARKLE});
        parts.put("face_bob", new int[]{FaceExpression.BOB});
        return Collections.unmodifiableMap(parts);
    }

    private FaceChannels() {
    }

    public static boolean isFaceBone(String bone) {
        return bone != null && bone.startsWith(PREFIX);
    }

    /**
     * The clip's read on the face: everything the clip drove this frame.
     *
     * @param mix         how strongly to replace the rig's expression, clamped into [0, 1] when applied
     * @param looks       look id to weight
     * @param offsets     expression part deltas, signed, zero where untouched
     * @param rightShapes shape weight per form for the right eye (both eyes for a bare {@code face_shape_<form>})
     * @param leftShapes  same, for the left eye
     * @param blinkOff    whether blinking is switched off for the clip
     */
    public record ClipFace(float mix, Map<String, Float> looks, float[] offsets,
                           Map<String, Float> rightShapes, Map<String, Float> leftShapes,
                           boolean blinkOff) {

        /**
         * Whether this read would actually change the face. A mix of 0.01 or less and offsets of
         * 0.0001 or less count as nothing.
         */
        public boolean active() {
            // Looks, shapes and blink-off count on presence alone. read drops near-zero looks but
            // keeps a shape channel at any weight, so a zero-weight shape still makes the read
            // active.
            if (mix > 0.01f || blinkOff || !looks.isEmpty() || !rightShapes.isEmpty() || !leftShapes.isEmpty()) {
                return true;
            }
            for (float offset : offsets) {
                if (Math.abs(offset) > 1.0E-4f) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Lay the clip's face over the live expression: fade the base parts by the mix, add the emotion
         * deltas and the weighted looks' parts, then pick each eye's form and the blink pace.
         */
        public FaceExpression over(FaceExpression base, Function<String, FaceExpression> lookup,
                                   Function<String, FaceShape> shapes) {
            // Mix is clamped only here. read keeps the raw value, so 1.5 acts as 1 and -0.2 as 0.
            float m = Math.max(0f, Math.min(1f, mix));
            float[] p = base.parts();
            float[] out = new float[p.length];
            for (int i = 0; i < p.length; i++) {
                // Offsets land after the fade, so they survive a full mix. Base 0.8, mix 0.25 and
                // offset 0.1 give 0.6 + 0.1 = 0.7. offsets must be at least as long as the base
                // parts.
                out[i] = (1f - m) * p[i] + offsets[i];
            }

            // Strongest is the look with the largest positive weight. On a tie it keeps whichever
            // the map yields first, and it stays null when no weight is positive.
            FaceExpression strongest = null;
            float best = 0f;
            for (var e : looks.entrySet()) {
                FaceExpression look = lookup.apply(e.getKey());
                // Look ids the lookup does not know are skipped and add nothing.
                if (look == null) {
                    continue;
                }
                float w = e.getValue();
                float[] q = look.parts();
                for (int i = 0; i < out.length; i++) {
                    // Weights are not clamped: 2 adds the look twice and a negative weight
                    // subtracts it.
                    out[i] += w * q[i];
                }
                if (w > best) {
                    best = w;
                    strongest = look;
                }
            }

            FaceShape right = shape(rightShapes, shapes, m, strongest, base, 0);
            FaceShape left = shape(leftShapes, shapes, m, strongest, base, 1);

            float pace = base.blinkPace();
            // Blink-off wins over the mix. Past half mix the pace follows the strongest look, and
            // is NaN when there is none. At half or below, the base pace stays.
            if (blinkOff) {
                pace = 0f;
            } else if (m > 0.5f) {
                pace = strongest == null ? Float.NaN : strongest.blinkPace();
            }
            return base.withParts(out).forms(right, left).blinks(pace);
        }

        /**
         * A clip shape needs a weight strictly above 0.5 and wins over everything else; the
         * heaviest known one is used. Otherwise, past half mix the strongest look's form applies
         * (OPEN without one), and below that the base form.
         */
        private FaceShape shape(Map<String, Float> weights, Function<String, FaceShape> shapes, float m,
                                FaceExpression strongest, FaceExpression base, int eye) {
            FaceShape picked = null;
            float best = 0.5f;
            for (var e : weights.entrySet()) {
                FaceShape shape = shapes.apply(e.getKey());
                if (shape != null && e.getValue() > best) {
                    best = e.getValue();
                    picked = shape;
                }
            }
            if (picked != null) {
                return picked;
            }
            if (m > 0.5f) {
                return strongest == null ? FaceForm.OPEN : strongest.form(eye);
            }
            return base.form(eye);
        }
    }

    /**
     * Split a face clip's sampled bones into the pieces above. Returns null when there is nothing to
     * read or the clip left the face alone.
     */
    public static ClipFace read(Map<String, float[]> live) {
        // Null or empty input gives null, the same answer as a clip that leaves the face alone.
        if (live == null || live.isEmpty()) {
            return null;
        }
        float mix = 0f;
        boolean blinkOff = false;
        float[] offsets = new float[FaceExpression.PARTS];
        Map<String, Float> looks = new HashMap<>();
        Map<String, Float> right = new HashMap<>();
        Map<String, Float> left = new HashMap<>();

        for (var e : live.entrySet()) {
            String bone = e.getKey();
            // Every sample must hold at least two values. x is read for all of them, but only
            // face_pupils uses it.
            float x = e.getValue()[0];
            float y = e.getValue()[1];
            if (bone.equals(MIX)) {
                mix = y;
            } else if (bone.equals(BLINK_OFF)) {
                blinkOff = y > 0.5f;
            } else if (bone.equals(PUPILS)) {
                offsets[FaceExpression.LOOK_X] += x;
                // The channel's y is flipped for the expression's pupil part.
                offsets[FaceExpression.LOOK_Y] -= y;
            } else if (bone.startsWith(LOOK)) {
                // Near-zero weights are dropped here so they cannot keep the read active.
                if (Math.abs(y) > 1.0E-4f) {
                    looks.merge(bone.substring(LOOK.length()), y, Float::sum);
                }
            } else if (bone.startsWith(SHAPE)) {
                String name = bone.substring(SHAPE.length());
                if (name.endsWith("_right")) {
                    // Six and five are the lengths of "_right" and "_left". A sided and a bare
                    // channel for one form add up: 0.3 and 0.3 give 0.6, enough to pass 0.5.
                    right.merge(name.substring(0, name.length() - 6), y, Float::sum);
                } else if (name.endsWith("_left")) {
                    left.merge(name.substring(0, name.length() - 5), y, Float::sum);
                } else {
                    right.merge(name, y, Float::sum);
                    left.merge(name, y, Float::sum);
                }
            } else {
                // Face bones with no known channel and bones outside the face are ignored.
                int[] parts = PARTS.get(bone);
                if (parts != null) {
                    for (int p : parts) {
                        offsets[p] += y;
                    }
                }
            }
        }

        ClipFace face = new ClipFace(mix, looks, offsets, right, left, blinkOff);
        return face.active() ? face : null;
    }

    /**
     * The opposite of a face channel: {@code face_shape_happy_right} is {@code face_shape_happy_left},
     * and channels without a side are themselves.
     */
    public static String opposite(String bone) {
        // Only face bones are mirrored, so face_lid_right becomes face_lid_left. A sided bone
        // without the prefix stays as it is.
        if (!isFaceBone(bone)) {
            return bone;
        }
        if (bone.endsWith("_right")) {
            return bone.substring(0, bone.length() - 6) + "_left";
        }
        if (bone.endsWith("_left")) {
            return bone.substring(0, bone.length() - 5) + "_right";
        }
        return bone;
    }
}
