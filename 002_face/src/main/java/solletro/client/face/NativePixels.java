package solletro.client.face;

/** Conversion between a NativeImage's ABGR pixels and ARGB. */
public final class NativePixels {
    private NativePixels() {
    }

    /** Swaps the red and blue channels, turning an ABGR pixel into ARGB and back. */
    public static int abgr(int argb) {
        // 0xFF0000FF becomes 0xFFFF0000. The unsigned shift stops the alpha's sign bit spreading
        // into the low byte.
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >>> 16 & 0xFF;
    }
}
