package solletro.client.face;

import java.util.List;

/** Where a skin's eyes and brows sit on the 8x8 face. */
public record FaceRig(List<Eye> eyes, List<Brow> brows) {
    public static final int CENTER = 2;

    /** A brow and the skin pixel sampled for it. */
    public record Brow(int col, int row, int width, int skinCol, int skinRow, boolean hat) {
        /** Texture column of brow texel {@code i}. */
        public int colorCol(int i) {
            // The face starts at texture column 8.
            return 8 + col + i;
        }
    }

    /** An eye's box on the face grid, with its lid, white and pupil landmarks. */
    public record Eye(int col, int row, int width, int height, int lidCol, int lidRow, boolean hat,
                      int whiteCol, int whiteRow, int pupilCol, int pupilWidth) {
        public int side() {
            return FaceRig.side(col, width);
        }

        /** Horizontal pupil offset {@code lookX}, clamped to the room inside the eye;
         *  on the outer edge the pupil may go {@code pastEdge} further. */
        public float pupilShift(float lookX, float pastEdge) {
            // Default left eye: roomLeft 1, roomRight 0.
            float roomLeft = pupilCol - col;
            float roomRight = col + width - pupilCol - pupilWidth;
            int side = side();
            // Left (0) and centre (2) eyes may pass their left edge; right (1) and centre eyes may
            // pass their right edge.
            float least = -(roomLeft + (side != 1 ? pastEdge : 0));
            float most = roomRight + (side != 0 ? pastEdge : 0);
            return Math.max(least, Math.min(most, lookX));
        }
    }

    /** 0 for the left half, 1 for the right half, 2 for a box spanning the middle. */
    public static int side(int col, int width) {
        // Covers both columns 3 and 4, for example col 3 with width 2.
        if (col <= 3 && col + width > 4) return 2;
        // Compares the box centre col + width / 2 with 4; col 5 with width 2 gives 12 > 8, the
        // right side.
        return col * 2 + width <= 8 ? 0 : 1;
    }

    /** Like {@link Eye#pupilShift}, but an inward shift is limited to what the
     *  opposite eye can move, so both pupils move together. */
    public float pupilShift(Eye eye, float lookX, float pastEdge) {
        float own = eye.pupilShift(lookX, pastEdge);
        // Inward means toward the middle: positive for a left eye, negative for a right one;
        // centre eyes never count as inward.
        boolean inward = eye.side() == 0 ? own > 0 : eye.side() == 1 && own < 0;
        if (!inward) return own;
        for (Eye other : eyes) {
            // The first eye on the opposite side is the one that limits the shift.
            if (other != eye && other.side() == 1 - eye.side()) {
                return Math.signum(own) * Math.min(Math.abs(own), Math.abs(other.pupilShift(lookX, pastEdge)));
            }
        }
        return own;
    }

    /** Eye layout of the default skins; no brows. */
    public static final FaceRig DEFAULT_SKINS = new FaceRig(List.of(
            new Eye(1, 4, 2, 1, 1, 3, false, 1, 4, 2, 1),
            new Eye(5, 4, 2, 1, 5, 3, false, 6, 4, 5, 1)
    ), List.of());
}
