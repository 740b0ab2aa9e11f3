/*
 * Keeps the rigid offset the pose stack has picked up on top of a captured input pose, and eases
 * it whenever the external ownership flag flips. For each renderer a Track stores the last offset
 * shown and the start of a blend. apply splits input inverse times current into translation and
 * rotation, blends from the last shown offset with a smoothstep, and rewrites the stack top as
 * input times that offset. Track keys are weak.
 */
package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Blends the rigid transform applied over a captured pose when its ownership changes. */
public final class OuterPoseOwnershipBlend {
	public record Input(Matrix4f pose, Matrix3f normal) {
		public static Input capture(PoseStack stack) {
			return new Input(new Matrix4f(stack.last().pose()), new Matrix3f(stack.last().normal()));
		}
	}

	private record Rigid(Vector3f position, Quaternionf rotation) { }

	private final Map<Object, Track> tracks = new WeakHashMap<>();

	public void apply(
		Object renderer, PoseStack stack, Input input, boolean external, float time, boolean enabled
	) {
		if (input == null) return;
		// Disabled, non-finite time or a near-singular input drops the track and leaves the stack
		// as it is.
		if (!enabled || !Float.isFinite(time) || Math.abs(input.pose.determinant()) < 1.0E-8f) {
			tracks.remove(renderer);
			return;
		}
		Matrix4f relative = new Matrix4f(input.pose).invert().mul(stack.last().pose());
		Vector3f scale = relative.getScale(new Vector3f());
		// Only unit-scale offsets with determinant 1 are blended; any other result drops the
		// track.
		if (!relative.isFinite() || Math.abs(scale.x - 1) > 0.001f
			|| Math.abs(scale.y - 1) > 0.001f || Math.abs(scale.z - 1) > 0.001f
			|| Math.abs(relative.determinant() - 1) > 0.001f) {
			tracks.remove(renderer);
			return;
		}
		Rigid target = new Rigid(
			relative.getTranslation(new Vector3f()),
			relative.getUnnormalizedRotation(new Quaternionf()).normalize()
		);

		Track track = tracks.computeIfAbsent(renderer, ignored -> new Track());
		// Time running backwards, a gap over 5, or no previous offset starts fresh with no blend.
		boolean continuous = Float.isFinite(track.time) && time >= track.time
			&& time - track.time <= 5f && track.last != null;
		if (!continuous) track.source = null;
		else if (external != track.external) {
			// An ownership change blends from the previously shown transform.
			track.source = track.last;
			track.started = time;
			// A handover to the external owner takes 3 time units, and one back takes 4.
			track.duration = external ? 3f : 4f;
		}

		float weight = track.source == null ? 1f : Math.max(0f,
			Math.min(1f, (time - track.started) / track.duration));
		// Smoothstep; for example, started 10, duration 4 and time 12 give 0.5, which stays 0.5,
		// while 0.25 becomes 0.15625.
		weight = weight * weight * (3f - 2f * weight);
		Rigid shown = target;
		if (track.source != null && weight < 1f) {
			shown = new Rigid(
				new Vector3f(track.source.position).lerp(target.position, weight),
				new Quaternionf(track.source.rotation).slerp(target.rotation, weight)
			);
		}
		stack.last().pose().set(input.pose).mul(
			new Matrix4f().translation(shown.position).rotate(shown.rotation)
		);
		// Normals take only the rotation, since translation does not affect them.
		stack.last().normal().set(input.normal).rotate(shown.rotation);
		track.last = shown; track.external = external; track.time = time;
		// Once the weight reaches 1 the blend ends and later frames show the target directly.
		if (weight >= 1f) track.source = null;
	}

	private static final class Track {
		Rigid last;
		Rigid source;
		boolean external;
		float time = Float.NaN;
		float started;
		float duration;
	}
}
