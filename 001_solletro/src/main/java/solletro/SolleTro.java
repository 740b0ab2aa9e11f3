package solletro;

/**
 * Loader-neutral constants owned by the Moves runtime.
 */
public final class SolleTro {
    public static final String MOD_ID = "punchy_moves";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private SolleTro() {
    }
}
