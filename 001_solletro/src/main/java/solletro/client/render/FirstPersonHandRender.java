/*
 * Tracks per thread how deeply first-person hand rendering is nested, so active() reports whether
 * any run call encloses the caller.
 */
package solletro.client.render;

/**
 * Marks the dedicated first-person hand render pass.
 */
public final class FirstPersonHandRender {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private FirstPersonHandRender() {}

    public static boolean active() {
        return DEPTH.get() > 0;
    }

    public static void run(Runnable render) {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        try {
            render.run();
        } finally {
            // Restores the outer depth; at depth zero the thread's entry is removed.
            if (depth == 0) DEPTH.remove();
            else DEPTH.set(depth);
        }
    }
}
