/*
 * Smoothly hands each model's part poses over when the external flag flips, so the pose eases from
 * what was last shown to what was just computed instead of jumping. State is kept per model object
 * in a weak map. Call apply after the parts hold their new target pose: it reads those values,
 * overwrites them with blended ones and records the result for the next call.
 */
package solletro.client.render;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

public final class PoseOwnershipBlend {
	private final Map<Object, Track> tracks = new WeakHashMap<>();
	public void apply(Object model, List<ModelPart> parts, boolean external, float time, boolean enabled) {
		Track t = tracks.computeIfAbsent(model, ignored -> new Track());
		// The first call (time is NaN), a backward step, a gap over 5 units or a missing last pose
		// all break continuity and drop any blend.
		boolean continuous = Float.isFinite(time) && Float.isFinite(t.time) && time >= t.time && time - t.time <= 5f && t.last != null;
		if (!enabled || !t.enabled || !continuous) {
			// Entering/disabling a mode is immediate.
			t.source = null;
		} else if (external != t.external) {
			// Do not continue an earlier handoff: build the next blend from what was shown last.
			t.source = t.last;
			t.started = time;
			t.duration = external ? 3f : 4f;
		}

		// Smoothstep easing, e.g. started 10, duration 4, time 11 gives 0.25, then 0.0625 * 2.5 =
		// 0.15625.
		float alpha = t.source == null ? 1f : Math.max(0f, Math.min(1f, (time - t.started) / t.duration));
		alpha = alpha * alpha * (3f - 2f * alpha);
		IdentityHashMap<ModelPart, float[]> now = new IdentityHashMap<>();
		for (ModelPart part : parts) {
			float[] target = read(part);
			float[] source = t.source == null ? null : t.source.get(part);
			// Parts missing from the source snapshot take their target pose at once.
			if (source != null && alpha < 1f) {
				for (int i = 0; i < 9; i++) {
					float delta = target[i] - source[i];
					// Indices 3-5 are rotations, so the delta wraps into [-π, π] and turns the
					// short way: source 3.0, target -3.0 gives about 0.283, not -6.0.
					if (i >= 3 && i <= 5) delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
					target[i] = source[i] + delta * alpha;
				}
			}
			write(part, target);
			now.put(part, target);
		}
		// Once the blend is done the source is dropped, so later calls skip blending until the
		// next flip.
		if (alpha >= 1f) {
			t.source = null;
		}
		t.last = now;
		t.external = external;
		t.time = time;
		t.enabled = enabled;
	}

	private static float[] read(ModelPart p) {
		return new float[] {p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale};
	}

	private static void write(ModelPart p, float[] v) {
		p.x = v[0]; p.y = v[1]; p.z = v[2];
		p.xRot = v[3]; p.yRot = v[4]; p.zRot = v[5];
		p.xScale = v[6]; p.yScale = v[7]; p.zScale = v[8];
	}

	/**
	 * Per-model memory: the last written pose, the blend source, and the flags and time from the
	 * previous call.
	 */
	private static final class Track {
		IdentityHashMap<ModelPart, float[]> last, source;
		boolean external, enabled;
		float time = Float.NaN, started, duration;
	}
}
