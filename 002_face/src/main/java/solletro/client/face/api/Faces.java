package solletro.client.face.api;

import solletro.client.face.StudioFaces;

/**
 * The faces' public entry point: the host mod registers here, and the studio preview is
 * driven from here.
 */
public final class Faces {

    /**
     * Volatile so a host registered on one thread is visible to the render thread. It is null
     * until registered.
     */
    private static volatile FaceHost host;

    private Faces() {}

    /** Registers the host mod. */
    public static void host(FaceHost h) {
        host = h;
    }

    public static FaceHost host() {
        return host;
    }

    /** Show the studio's open faces over what is showing, torn down again with {@link #clearStudioFaces}. */
    public static String showStudioFaces(String shapesJson, String looksJson) {
        // Returns null on success, otherwise the parse error or the problems joined by "; ".
        return StudioFaces.show(shapesJson, looksJson);
    }

    public static void clearStudioFaces() {
        StudioFaces.clear();
    }
}
