package solletro.client.face;

/** A shape drawn into an eye's opening, changing with its age. */
public interface FaceShape {
    String id();

    boolean closed();

    boolean drawn();

    /** Rows the shape needs. */
    int minRows();

    /** Which cells of a {@code cols} x {@code rows} opening the shape fills at {@code age}. */
    boolean[] cells(int cols, int rows, int side, float age);

    /**
     * The defaults give colour -1, no per-cell colours and no drawing on the white; shapes
     * override only what they need.
     */
    default int color(float age) {
        return -1;
    }

    /** Per cell colours, or null when the whole shape is one colour. */
    default int[] cellColors(int cols, int rows, int side, float age) {
        return null;
    }

    default boolean onWhite() {
        return false;
    }

}
