package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import solletro.client.animation.LocomotionController;

/** Applies an animated item pose to the held item's transform. */
public final class HeldItemAnimation {
	private HeldItemAnimation() { }

	public static void apply(PoseStack stack, LocomotionController.ItemPose pose) {
		Vector3f position = pose.position();
		Vector3f rotation = pose.rotation();
		Vector3f scale = pose.scale();
		// Convert the pose's axes into the item renderer's axes.
		stack.translate(-position.x / 16f, -position.z / 16f, position.y / 16f);
		// Near-zero rotations skip the quaternion entirely.
		if (rotation.lengthSquared() > 0.000001f) {
			// The pose's Z, Y, X rotations are the item renderer's Y, Z, X ones, in that order.
			stack.mulPose(new Quaternionf().rotationY(
				(float) Math.toRadians(-rotation.z)).rotateZ(
				(float) Math.toRadians(-rotation.y)).rotateX(
				(float) Math.toRadians(-rotation.x)
			));
		}
		// Scale is clamped to at least 0.001, so a zero or negative value never flattens or
		// mirrors the item.
		stack.scale(Math.max(0.001f, scale.x), Math.max(0.001f, scale.y), Math.max(0.001f, scale.z));
	}
}
