package solletro.client.face;

import java.lang.reflect.Method;

/**
 * Optional Iris hooks, reached by reflection and failing open: probe the
 * shadow pass, and copy Iris's pipeline from a stock render type to ours.
 */
public final class FaceIris {
	private static Object api;
	private static java.lang.reflect.Method shadowPass;
	private static java.lang.reflect.Method copy;
	/**
	 * This is set before the probe, so a failed probe is never retried.
	 */
	private static boolean looked;

	private FaceIris() {}

	/** False whenever Iris is absent or incompatible. */
	static boolean shadowPass() {
		if (!find() || shadowPass == null) return false;
		try {
			// A null or non-Boolean result counts as false.
			return Boolean.TRUE.equals(shadowPass.invoke(api));
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// After one failure, every later call returns false without invoking.
			shadowPass = null;
			return false;
		}
	}

	/** Copies Iris's pipeline for {@code like} onto {@code ours}. */
	static void copy(Object like, Object ours) {
		if (!find()) return;
		try {
			// resolve copyPipeline by name and by parameter types matching the arguments
			if (copy == null) {
				for (java.lang.reflect.Method method : Class.forName(
						"net.irisshaders.iris.pipeline.IrisPipelines", true, loader()).getMethods()) {
					if (!method.getName().equals("copyPipeline") || method.getParameterCount() != 2) continue;
					Class<?>[] kinds = method.getParameterTypes();
					// Methods are matched against the runtime classes of the first arguments, and
					// the last match in the list wins. Once found, the method is reused for every
					// later call.
					if (kinds[0].isInstance(like) && kinds[1].isInstance(ours)) copy = method;
				}
			}
			if (copy != null) copy.invoke(null, like, ours);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
			// Clearing the method makes the next call search again.
			copy = null;
		}
	}

	private static boolean find() {
		if (!looked) {
			looked = true;
			try {
				Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true, loader());
				api = type.getMethod("getInstance").invoke(null);
				shadowPass = type.getMethod("isRenderingShadowPass");
			} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
				api = null;
				shadowPass = null;
			}
		}
		return api != null;
	}

	private static ClassLoader loader() {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// Tries the thread's context loader first, then falls back to this class's loader.
		return context != null ? context : FaceIris.class.getClassLoader();
	}
}
