package solletro.client.face;

/**
 * Finds the eyes and brows on the 8x8 face of a 64-wide skin. The skin tone is the face's most
 * common shade; an eye is a short run of other colours on one half of a row, mirrored on the
 * other half, with a white where a cell is light and grey and a pupil where it is not; a brow
 * is a mirrored run of darker cells one or two rows above the eyes. The cells found are marked
 * as {@link FaceMarks} marks them and built into a rig the same way.
 */
public final class FaceFinder {
    /** A face found on a skin: its rig, null when none was found, and whether the find is sure. */
    public record Found(FaceRig rig, boolean sure) {
    }

    private static final Found NONE = new Found(null, false);
    /** How far a colour lies from the skin tone to count as a feature. */
    static final int FEATURE = 2 * SkinGrid.CLOSE;
    /** A white is at least this light and at most this tinted. */
    static final int WHITE_LIGHT = 150, WHITE_TINT = 80;
    /** How much darker than the skin a brow is, and a pupil without a white for a sure find. */
    static final int BROW_DARK = 20, PUPIL_DARK = 60;

    private FaceFinder() {
    }

    /** Reads the face of a 64-wide skin grid at least 16 rows high, with or without the hat layer. */
    public static Found read(int[] argb, int width, int height, boolean withHat) {
        if (argb == null || width != 64 || height < 16 || argb.length < 64 * 16) return NONE;
        int[] face = face(argb, withHat);
        int skin = skin(face);
        // The best mirrored pair of runs in rows 2 to 6; sure when both eyes have a white beside
        // a pupil, or both are clearly dark.
        int best = Integer.MIN_VALUE, row = -1, from = 0, to = 0;
        boolean sure = false;
        for (int r = 2; r <= 6; r++) {
            for (int c0 = 0; c0 < 4; c0++) {
                if (!feature(face, skin, c0, r) || c0 > 0 && feature(face, skin, c0 - 1, r)) continue;
                int c1 = c0;
                while (c1 < 7 && feature(face, skin, c1 + 1, r)) c1++;
                if (c1 > 3 || !feature(face, skin, 7 - c1, r, 7 - c0)
                        || feature(face, skin, 6 - c1, r) || c0 > 0 && feature(face, skin, 8 - c0, r)) continue;
                int left = kind(face, skin, c0, c1, r), right = kind(face, skin, 7 - c1, 7 - c0, r);
                if (left == 0 || right == 0) continue;
                int score = (left == 2 && right == 2 ? 100 : left == 3 && right == 3 ? 50 : 0) - 10 * Math.abs(r - 4)
                        - (c0 == 0 ? 30 : 0) - (c1 - c0 >= 3 ? 20 : 0);
                if (score > best) {
                    best = score;
                    row = r;
                    from = c0;
                    to = c1;
                    sure = left == 2 && right == 2 || left == 3 && right == 3;
                }
            }
        }
        int[] marks = new int[64];
        if (row >= 0) {
            int top = row, bottom = row;
            while (top > 1 && same(face, skin, from, to, top - 1, row)) top--;
            while (bottom < 7 && same(face, skin, from, to, bottom + 1, row)) bottom++;
            for (int r = top; r <= bottom; r++) {
                for (int c = from; c <= to; c++) {
                    marks[r * 8 + c] = white(face[r * 8 + c]) ? FaceMarks.WHITE : FaceMarks.PUPIL;
                    marks[r * 8 + 7 - c] = white(face[r * 8 + 7 - c]) ? FaceMarks.WHITE : FaceMarks.PUPIL;
                }
            }
            brows(face, skin, marks, from, to, top);
        } else if (!middle(face, skin, marks)) {
            return NONE;
        }
        return new Found(FaceMarks.build(marks, argb, withHat), sure);
    }

    /** Marks the nearest mirrored run of darker cells over the eyes, one or two rows up. */
    private static void brows(int[] face, int skin, int[] marks, int from, int to, int eyeTop) {
        for (int r = eyeTop - 1; r >= Math.max(0, eyeTop - 2); r--) {
            for (int c0 = Math.max(0, from - 1); c0 <= Math.min(3, to + 1); c0++) {
                if (!dark(face, skin, c0, r) || c0 > 0 && dark(face, skin, c0 - 1, r)
                        || c0 == 0 && from > 0) continue;
                int c1 = c0;
                while (c1 < 3 && dark(face, skin, c1 + 1, r)) c1++;
                if (c1 - c0 > to - from + 1 || dark(face, skin, c1 + 1, r)) continue;
                boolean mirrored = !dark(face, skin, 6 - c1, r) && (c0 == 0 || !dark(face, skin, 8 - c0, r));
                for (int c = c0; c <= c1; c++) mirrored &= dark(face, skin, 7 - c, r);
                if (!mirrored) continue;
                for (int c = c0; c <= c1; c++) marks[r * 8 + c] = marks[r * 8 + 7 - c] = FaceMarks.BROW;
                return;
            }
        }
    }

    /** Marks a single eye across the middle of the face, a short run clear of its edges. */
    private static boolean middle(int[] face, int skin, int[] marks) {
        for (int r = 2; r <= 6; r++) {
            for (int c0 = 1; c0 <= 3; c0++) {
                if (!feature(face, skin, c0, r) || feature(face, skin, c0 - 1, r)) continue;
                int c1 = c0;
                while (c1 < 7 && feature(face, skin, c1 + 1, r)) c1++;
                if (c1 < 4 || c1 == 7 || c1 - c0 > 3 || kind(face, skin, c0, c1, r) == 0) continue;
                for (int c = c0; c <= c1; c++) {
                    marks[r * 8 + c] = white(face[r * 8 + c]) ? FaceMarks.WHITE : FaceMarks.PUPIL;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * What a run of feature cells is as an eye: 0 none (all white), 2 a white with a pupil,
     * 3 a clearly dark pupil without a white, 1 anything else.
     */
    private static int kind(int[] face, int skin, int c0, int c1, int r) {
        boolean whites = false, pupils = false, dark = true;
        for (int c = c0; c <= c1; c++) {
            int px = face[r * 8 + c];
            if (white(px)) {
                whites = true;
            } else {
                pupils = true;
                dark &= luminance(skin) - luminance(px) >= PUPIL_DARK;
            }
        }
        return !pupils ? 0 : whites ? 2 : dark ? 3 : 1;
    }

    /** Whether row {@code r} repeats row {@code eye} over columns c0..c1 on both halves. */
    private static boolean same(int[] face, int skin, int c0, int c1, int r, int eye) {
        for (int c = c0; c <= c1; c++) {
            for (int x : new int[] {c, 7 - c}) {
                if (!feature(face, skin, x, r) || distance(face[r * 8 + x], face[eye * 8 + x]) > SkinGrid.CLOSE) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean white(int px) {
        int r = px >> 16 & 0xFF, g = px >> 8 & 0xFF, b = px & 0xFF;
        return luminance(px) >= WHITE_LIGHT && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= WHITE_TINT;
    }

    private static boolean dark(int[] face, int skin, int c, int r) {
        return c >= 0 && c < 8 && feature(face, skin, c, r)
                && luminance(skin) - luminance(face[r * 8 + c]) >= BROW_DARK;
    }

    /** Whether every cell of row {@code r} from c0 to c1 is a feature. */
    private static boolean feature(int[] face, int skin, int c0, int r, int c1) {
        for (int c = c0; c <= c1; c++) if (!feature(face, skin, c, r)) return false;
        return true;
    }

    /** Whether a face cell stands out from the skin tone; false off the face. */
    static boolean feature(int[] face, int skin, int c, int r) {
        return c >= 0 && c < 8 && r >= 0 && r < 8 && distance(face[r * 8 + c], skin) > FEATURE;
    }

    /** The 8x8 face as seen, row by row. */
    static int[] face(int[] argb, boolean withHat) {
        int[] face = new int[64];
        for (int i = 0; i < 64; i++) face[i] = FacePalette.visible(argb, i % 8, i / 8, withHat);
        return face;
    }

    /** The skin tone: the shade most cells below the hairline share. */
    static int skin(int[] face) {
        int best = face[16], most = 0;
        for (int i = 16; i < 64; i++) {
            int n = 0;
            for (int j = 16; j < 64; j++) if (distance(face[i], face[j]) <= SkinGrid.CLOSE) n++;
            if (n > most) {
                most = n;
                best = face[i];
            }
        }
        return best;
    }

    /**
     * A skin cell beside a box: above it, below it, left or right, the first that does not
     * stand out; the first on the face when all do. As {col, row}.
     */
    static int[] near(int[] face, int skin, int col, int row, int width, int height) {
        int[][] around = {{col, row - 1}, {col, row + height}, {col - 1, row}, {col + width, row}};
        int[] first = null;
        for (int[] at : around) {
            if (at[0] < 0 || at[0] > 7 || at[1] < 0 || at[1] > 7) continue;
            if (!feature(face, skin, at[0], at[1])) return at;
            if (first == null) first = at;
        }
        return first != null ? first : new int[] {col, row};
    }

    /** Whether a box lies wholly on the counted hat layer, in pixels of its own. */
    static boolean onHat(int[] argb, boolean withHat, int col, int row, int width, int height) {
        if (!withHat) return false;
        boolean differs = false;
        for (int r = row; r < row + height; r++) {
            for (int c = col; c < col + width; c++) {
                int hat = argb[(8 + r) * 64 + 40 + c], base = argb[(8 + r) * 64 + 8 + c];
                if (hat >>> 24 < 128) return false;
                differs |= ((hat ^ base) & 0xFFFFFF) != 0;
            }
        }
        return differs;
    }

    /** Perceived lightness, 0-255. */
    public static int luminance(int argb) {
        return ((argb >> 16 & 0xFF) * 299 + (argb >> 8 & 0xFF) * 587 + (argb & 0xFF) * 114 + 500) / 1000;
    }

    /** How far apart two colours are: the summed difference of their four channels. */
    public static int distance(int a, int b) {
        return Math.abs((a >>> 24) - (b >>> 24)) + Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF))
                + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) + Math.abs((a & 0xFF) - (b & 0xFF));
    }
}
