/*
 * Records which channels each foreign pose call changed on its model's parts and replays only
 * those channels later. Calls nest on a per-thread stack. Each Call snapshots its parts when it
 * begins, and endCall diffs against that snapshot and merges the changed channels into a per-model
 * journal that is weakly keyed. beginFrame drops the model's journal. apply, or rebase after
 * running a base, writes the journal back and removes it.
 */
package solletro.client.render;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Records the per-channel changes a foreign pose call makes to model parts and
 * replays them onto Punchy's base.
 */
public final class ForeignPoseJournal {
	private static final int CHANNELS = 9;
	private static final ThreadLocal<Deque<Call>> CALLS =
		ThreadLocal.withInitial(ArrayDeque::new);
	private static final Map<Object, IdentityHashMap<ModelPart, Change>> CHANGES =
		new WeakHashMap<>();

	private ForeignPoseJournal() { }

	public static void beginFrame(Object model) {
		CHANGES.remove(model);
	}

	public static void beginCall(Object model, List<ModelPart> parts) {
		CALLS.get().push(new Call(model, parts));
	}

	public static void completedVanilla(Object model) {
		Deque<Call> calls = CALLS.get();
		// Only the innermost call is marked, and only when it belongs to the same model instance.
		if (!calls.isEmpty() && calls.peek().model == model) {
			calls.peek().vanillaCompleted = true;
		}
	}

	public static void endCall() {
		endCall(true);
	}

	public static void endCall(boolean completed) {
		Deque<Call> calls = CALLS.get();
		// Every endCall needs a matching beginCall; ArrayDeque.pop throws on an empty stack.
		Call call = calls.pop();
		// Nothing is recorded for a call that did not complete or whose vanilla pose completed.
		if (completed && !call.vanillaCompleted) {
			IdentityHashMap<ModelPart, Change> changes =
				CHANGES.computeIfAbsent(call.model, ignored -> new IdentityHashMap<>());
			for (int p = 0; p < call.parts.size(); p++) {
				ModelPart part = call.parts.get(p);
				float[] after = read(part);
				for (int i = 0; i < CHANNELS; i++) {
					// Non-finite values and moves of 1.0E-6 or less are skipped; a later call
					// overwrites an earlier value for the same channel.
					if (!Float.isFinite(after[i])
						|| Math.abs(after[i] - call.before[p * CHANNELS + i]) <= 1.0E-6f) {
						continue;
					}
					Change change = changes.computeIfAbsent(part, ignored -> new Change());
					change.mask[i] = true;
					change.values[i] = after[i];
				}
			}
		}
		// Dropping the empty deque frees the thread-local; the next get creates a fresh one.
		if (calls.isEmpty()) CALLS.remove();
	}

	public static void apply(Object model) {
		applyChanges(CHANGES.remove(model));
	}

	public static void rebase(Object model, Runnable base) {
		// The journal is detached before the base runs, so the base's writes are overwritten by
		// the recorded channels afterwards.
		IdentityHashMap<ModelPart, Change> changes = CHANGES.remove(model);
		base.run();
		applyChanges(changes);
	}

	private static void applyChanges(IdentityHashMap<ModelPart, Change> changes) {
		if (changes == null) return;
		changes.forEach((part, change) -> {
			float[] pose = read(part);
			for (int i = 0; i < CHANNELS; i++) {
				// Unmasked channels keep whatever the part holds now.
				if (change.mask[i]) pose[i] = change.values[i];
			}
			write(part, pose);
		});
	}

	private static final class Call {
		final Object model;
		final List<ModelPart> parts;
		final float[] before;
		boolean vanillaCompleted;

		/**
		 * The snapshot is one flat array with part p's channels at p * 9 through p * 9 + 8, in the
		 * order read uses.
		 */
		Call(Object model, List<ModelPart> parts) {
			this.model = model;
			this.parts = parts;
			before = new float[parts.size() * CHANNELS];
			for (int i = 0; i < parts.size(); i++) {
				ModelPart part = parts.get(i);
				int offset = i * CHANNELS;
				before[offset] = part.x; before[offset + 1] = part.y;
				before[offset + 2] = part.z; before[offset + 3] = part.xRot;
				before[offset + 4] = part.yRot; before[offset + 5] = part.zRot;
				before[offset + 6] = part.xScale; before[offset + 7] = part.yScale;
				before[offset + 8] = part.zScale;
			}
		}
	}

	private static final class Change {
		final boolean[] mask = new boolean[CHANNELS];
		final float[] values = new float[CHANNELS];
	}

	private static float[] read(ModelPart part) {
		return new float[] { part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
			part.xScale, part.yScale, part.zScale };
	}

	private static void write(ModelPart part, float[] values) {
		part.x = values[0]; part.y = values[1]; part.z = values[2];
		part.xRot = values[3]; part.yRot = values[4]; part.zRot = values[5];
		part.xScale = values[6]; part.yScale = values[7]; part.zScale = values[8];
	}
}
