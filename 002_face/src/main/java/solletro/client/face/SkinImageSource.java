package solletro.client.face;

/** Retains the most recently uploaded skin's decoded pixels, so the HiDef grid can be sampled. */
public interface SkinImageSource {

    /** Argb, row-major, {@code width x height}; {@code scale} is the HiDef factor the grid was recovered from, 1 when kept as is. */
    record Image(int[] argb, int width, int height, int scale) {}

    /** Widest image kept as is; wider ones are reduced to their 64-wide grid. */
    int FULL_WIDTH = 256;

    /** The pixels of the most recent upload; null if the image was unusable. */
    Image solletro$skinImage();
}
