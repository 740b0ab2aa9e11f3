package solletro.client.face;

import java.util.HashMap;
import java.util.Map;

/**
 * Recover a HiDef skin's 64-wide pixel grid. A HiDef skin is the 64x64 layout blown up to
 * 64*s x 64*s (or 32*s for legacy), every logical texel printed as an {@code s x s} block.
 * A block is meant to be one colour but need not be byte-identical, so one clean colour is
 * put back per texel: the modal colour when a block mostly agrees, otherwise the members that
 * share the block's dominant colour are averaged. A synthetic uniform-block image therefore
 * round-trips exactly.
 */
public record SkinGrid(int[] argb, int height, int scale) {

    /** Largest HiDef factor we accept (a 1024px skin). */
    public static final int MAX_SCALE = 16;

    /** Colour distance within which two pixels count as the same shade. */
    static final int CLOSE = 6 * 4;

    /**
     * Recover the grid.
     *
     * @return the 64xH grid, or null when the image is not a HiDef skin (too small, not a
     *         multiple of 64 wide, scaled past {@link #MAX_SCALE}, or an unsupported height).
     */
    public static SkinGrid of(int[] image, int width, int height) {
        // Rejecting an array shorter than width*height here keeps every index read below in
        // bounds.
        if (image == null || width < 64 || width % 64 != 0 || image.length < width * height)
            return null;

        // Example: a 512-wide skin gives scale 8, so its height must be 512 or 256.
        int scale = width / 64;
        // the scale follows from the width; the height must be the 64x64 or legacy 64x32 layout at that scale
        if (scale > MAX_SCALE || (height != 64 * scale && height != 32 * scale))
            return null;
        // Texel rows: 64 for the full layout, 32 for legacy.
        int blocks = height / scale;

        // no HiDef blow-up -> the pixels are the grid
        if (scale == 1)
            return new SkinGrid(image, blocks, 1);

        // one clean colour per texel: the modal colour when a block agrees outright, otherwise
        // the average of the members sharing the block's dominant colour
        int[] grid = new int[64 * blocks];
        // sample the block's centre, half its size, skipping the edges where neighbouring
        // shades bleed in; blocks of two pixels or less are taken whole
        int core = scale <= 2 ? scale : scale / 2;
        // Centres the sampled core. Scale 4 gives core 2 and offset 1, so pixels 1-2 of each 4.
        // Scale 3 gives core 1 and offset 1. Scale 2 gives core 2 and offset 0.
        int off = (scale - core) / 2;
        int[] block = new int[core * core];
        for (int ty = 0; ty < blocks; ty++)
            for (int tx = 0; tx < 64; tx++) {
                int n = 0;
                for (int dy = 0; dy < core; dy++)
                    for (int dx = 0; dx < core; dx++)
                        block[n++] = image[(ty * scale + off + dy) * width + tx * scale + off + dx];
                // The grid is row-major and always 64 texels wide.
                grid[ty * 64 + tx] = texel(block);
            }
        return new SkinGrid(grid, blocks, scale);
    }

    /**
     * The colour of one block: the modal colour when a block agrees outright, otherwise
     * the average of the members sharing the block's dominant colour. Opacity is treated as
     * part of the agreement, so a transparent wash cannot tint its opaque neighbours.
     */
    static int texel(int[] block) {
        Map<Integer, Integer> counts = new HashMap<>();
        // Only a strictly higher count replaces the modal colour, so on a tie the colour that
        // reached the count first wins.
        int modal = block[0];
        int run = 0;
        for (int color : block) {
            int seen = counts.merge(color, 1, Integer::sum);
            if (seen > run) {
                modal = color;
                run = seen;
            }
        }
        // Half is enough: 2 matching pixels out of 4 return that colour unchanged.
        if (run * 2 >= block.length)
            return modal;
        // no agreement; average the colours that share the block's dominant opacity
        int present = 0;
        for (int color : block)
            present += color >>> 24 >= 128 ? 1 : 0;
        // Ties go to the opaque side. The chosen side always has at least one member, so at least
        // one shade forms and n below is never zero.
        boolean part = present * 2 >= block.length;
        // group members into shades as they arrive (any colour within range of an
        // existing shade joins it), summing count, alpha, red, green and blue per shade
        int[] shade = new int[block.length];
        long[][] sum = new long[block.length][5];
        int k = 0;
        for (int color : block) {
            if (color >>> 24 >= 128 != part)
                continue;
            int j = 0;
            // First fit, compared against each shade's first colour rather than its running mean,
            // so the grouping depends on pixel order.
            while (j < k && FaceFinder.distance(color, shade[j]) > CLOSE)
                j++;
            if (j == k)
                shade[k++] = color;
            sum[j][0]++;
            sum[j][1] += color >>> 24;
            sum[j][2] += color >> 16 & 0xff;
            sum[j][3] += color >> 8 & 0xff;
            sum[j][4] += color & 0xff;
        }
        // If two shades have the same count, the earlier one wins.
        long[] best = sum[0];
        for (int j = 1; j < k; j++)
            if (sum[j][0] > best[0])
                best = sum[j];

        long n = best[0];
        // Alpha is truncated while the colour channels are rounded. Example: reds 10 and 11 over
        // n=2 give (21+1)/2 = 11.
        return (int) (best[1] / n) << 24 | (int) ((best[2] + n / 2) / n) << 16
                | (int) ((best[3] + n / 2) / n) << 8 | (int) ((best[4] + n / 2) / n);
    }

    /** Paint one texel's block into an argb grid (the inverse of {@link #of}). */
    public static void writeBlock(int[] out, int width, int scale, int tx, int ty, int color) {
        // Nothing here checks bounds. tx, ty and scale must fit an out array that is width pixels
        // wide.
        for (int y = 0; y < scale; y++)
            for (int x = 0; x < scale; x++)
                out[(ty * scale + y) * width + tx * scale + x] = color;
    }
}
