/*
 * Decides, for each model instance, whether something other than the base pose step posed its
 * locomotion parts this frame. The expected order is beginFrame, beginBase, endBase, then finish,
 * which takes the frame out of the map. beginBase and endBase snapshot every part's nine channels
 * before and after the base step. finish compares the current pose against both snapshots. The
 * frame keys are weak, so a stored frame does not keep a model alive.
 */
package solletro.client.render;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

/** Tracks whether a foreign locomotion handler owns one model instance's pose. */
public final class ForeignLocomotionFrame {
	private static final Map<Object, Frame> FRAMES = new WeakHashMap<>();

	private ForeignLocomotionFrame() { }

	public static void beginFrame(Object model) {
		FRAMES.put(model, new Frame());
	}

	public static void beginBase(
		Object model, List<ModelPart> parts, ModelPart root, ModelPart body,
		ModelPart leftLeg, ModelPart rightLeg
	) {
		// computeIfAbsent lets beginBase run without a prior beginFrame.
		Frame frame = FRAMES.computeIfAbsent(model, ignored -> new Frame());
		frame.parts = parts;
		frame.root = root;
		frame.body = body;
		frame.leftLeg = leftLeg;
		frame.rightLeg = rightLeg;
		frame.before = capture(parts);
	}

	public static void endBase(Object model) {
		Frame frame = FRAMES.get(model);
		// With no base captured, after stays null, and finish then reports the foreign handler as
		// the owner.
		if (frame == null || frame.parts == null) return;
		frame.after = capture(frame.parts);
	}

	public static Result finish(Object model) {
		Frame frame = FRAMES.remove(model);
		// A model with no frame this pass is reported as not controlled, with no frame to restore
		// from.
		if (frame == null) return new Result(false, null);
		// Without a captured base, the foreign handler is treated as the owner.
		if (frame.after == null) return new Result(true, null);
		// Ownership needs either the root moved, or the body and both legs together; for example,
		// only the left leg changing gives false.
		boolean owns = externallyPosed(frame, frame.root)
			|| (externallyPosed(frame, frame.body)
				&& externallyPosed(frame, frame.leftLeg)
				&& externallyPosed(frame, frame.rightLeg));
		return new Result(owns, frame);
	}

	// A part is externally posed when it now differs from both the pose captured
	// before the base and the pose captured after it.
	private static boolean externallyPosed(Frame frame, ModelPart part) {
		// changed returns false for a null snapshot, so a part outside the captured list never
		// counts as externally posed.
		return changed(part, frame.after.get(part)) && changed(part, frame.before.get(part));
	}

	public record Result(boolean controlsLocomotion, Frame frame) {
		public boolean hasBase() { return frame != null && frame.after != null; }

		/** Restores Punchy's captured base pose on the root and the given parts. */
		public void restorePunchyBase(ModelPart... bodyParts) {
			// The root comes first; write skips a part whose snapshot is null.
			if (frame == null || frame.after == null) return;
			write(frame.root, frame.after.get(frame.root));
			for (ModelPart part : bodyParts) {
				float[] pose = frame.after.get(part);
				if (pose != null) write(part, pose);
			}
		}

		/**
		 * Returns channels that Punchy's base changed, and that nothing has changed
		 * since, to their values from before the base.
		 */
		public void removeUnownedPunchyBase() {
			if (frame == null || frame.after == null) return;
			// A channel goes back to its pre-base value only when the base changed it and it still
			// holds the base value; for example, yRot before 0, after 0.5, now 0.5 becomes 0,
			// while now 0.7 is kept.
			for (ModelPart part : frame.parts) {
				float[] before = frame.before.get(part);
				float[] after = frame.after.get(part);
				if (before == null || after == null) continue;
				float[] current = read(part);
				for (int i = 0; i < 9; i++) {
					if (Float.isFinite(before[i]) && !same(before[i], after[i], i)
						&& same(current[i], after[i], i)) {
						current[i] = before[i];
					}
				}
				// The whole array is written even when no channel was reverted, which rewrites the
				// same values.
				write(part, current);
			}
		}
	}

	private static boolean changed(ModelPart part, float[] pose) {
		if (pose == null) return false;
		float[] current = read(part);
		for (int i = 0; i < 9; i++) {
			if (!same(current[i], pose[i], i)) return true;
		}
		return false;
	}

	/**
	 * Channels 3 to 5 are rotations, so their difference is wrapped into minus pi to pi, and
	 * 6.2832 against 0 counts as the same; scale uses the tighter 0.0001 tolerance, and a
	 * non-finite difference never matches.
	 */
	private static boolean same(float a, float b, int axis) {
		float delta = a - b;
		if (axis >= 3 && axis <= 5) {
			delta = (float) Math.atan2(Math.sin(delta), Math.cos(delta));
		}
		float tolerance = axis >= 6 ? 0.0001f : 0.001f;
		return Float.isFinite(delta) && Math.abs(delta) <= tolerance;
	}

	/**
	 * An identity map is used because parts are matched by instance.
	 */
	private static IdentityHashMap<ModelPart, float[]> capture(List<ModelPart> parts) {
		IdentityHashMap<ModelPart, float[]> result = new IdentityHashMap<>();
		parts.forEach(part -> result.put(part, read(part)));
		return result;
	}

	/**
	 * The channel order is position, rotation, then scale, and same depends on these indices.
	 */
	private static float[] read(ModelPart part) {
		return new float[] { part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
			part.xScale, part.yScale, part.zScale };
	}

	private static void write(ModelPart part, float[] values) {
		if (values == null) return;
		part.x = values[0]; part.y = values[1]; part.z = values[2];
		part.xRot = values[3]; part.yRot = values[4]; part.zRot = values[5];
		part.xScale = values[6]; part.yScale = values[7]; part.zScale = values[8];
	}

	private static final class Frame {
		List<ModelPart> parts;
		ModelPart root;
		ModelPart body;
		ModelPart leftLeg;
		ModelPart rightLeg;
		IdentityHashMap<ModelPart, float[]> before;
		IdentityHashMap<ModelPart, float[]> after;
	}
}
