package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import solletro.client.PlayerAnimationEngine;
import solletro.client.StudioPreview;
import solletro.client.animation.ModelPose;

/** Draws torso attachments relative to the animated body part. */
public final class LegacyTorsoAttachments {
	private LegacyTorsoAttachments() { }

	/**
	 * Every condition must hold for attachments to follow the animated body.
	 */
	public static boolean active(AbstractClientPlayer player) {
		Minecraft client = Minecraft.getInstance();
		return player != null
			// Spectators are excluded.
			&& !player.isSpectator()
			// So are GUI doll renders.
			&& !AvatarRenderStateTracker.inGuiDoll()
			// Only while player animations or the studio preview are available.
			&& (PlayerAnimationEngine.hasPlayerAnimations() || StudioPreview.active())
			// The local player in first person is excluded.
			&& (player != client.player
				|| !client.options.getCameraType().isFirstPerson());
	}

	/**
	 * The pop happens in finally, so a failing draw still leaves the stack balanced.
	 */
	public static void body(PoseStack stack, ModelPart body, Runnable draw) {
		stack.pushPose();
		try {
			body.translateAndRotate(stack);
			draw.run();
		} finally {
			stack.popPose();
		}
	}

	public static void cape(
		PoseStack stack, ModelPart body, ModelPart cape, boolean crouching,
		boolean chestOccupied, Runnable draw
	) {
		// The crouch offsets are temporary; the cape's pose is restored even if the draw throws.
		ModelPose before = ModelPose.capture(cape);
		try {
			// While crouching, shift the cape; less when the chest slot is occupied.
			if (crouching) {
				// Offsets are in model pixels.
				cape.y -= chestOccupied ? 1.65f : 1.85f;
				cape.z -= 1.4f;
			}
			body(stack, body, draw);
		} finally {
			before.apply(cape);
		}
	}

}
