package solletro.client.face;

/**
 * Markers a skin's author paints to say where the face's eyes and brows sit: a map of the 8x8
 * face in the unused top-left 8x8 corner of the skin, pure red on pupils, pure green on whites
 * and pure blue on brows. Every other pixel there is left clear or black.
 */
public final class FaceMarker {
    static final int PUPIL = 0xFFFF0000, WHITE = 0xFF00FF00, BROW = 0xFF0000FF;

    private FaceMarker() {
    }

    /**
     * The marks painted on a 64-wide skin, encoded as {@link FaceMarks} keeps them; null when
     * the corner holds no eye marker or anything that is not a marker.
     */
    public static int[] read(int[] argb, int width, int height) {
        if (argb == null || width != 64 || height < 8 || argb.length < 64 * 8) return null;
        int[] marks = new int[64];
        boolean eye = false;
        for (int cell = 0; cell < 64; cell++) {
            int px = argb[cell / 8 * 64 + cell % 8];
            if (px == PUPIL || px == WHITE) {
                marks[cell] = px == PUPIL ? FaceMarks.PUPIL : FaceMarks.WHITE;
                eye = true;
            } else if (px == BROW) {
                marks[cell] = FaceMarks.BROW;
            } else if (px >>> 24 >= 128 && (px & 0xFFFFFF) != 0) {
                return null;
            }
        }
        return eye ? marks : null;
    }
}
