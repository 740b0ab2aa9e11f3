// Stand-in for Minecraft 1.21.1's WalkAnimationState: the limb swing phase and speed, eased toward the walking speed.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
	private float speedOld;
	private float speed;
	private float position;

	public void update(float targetSpeed, float easing) {
		speedOld = speed;
		speed += (targetSpeed - speed) * easing;
		position += speed;
	}

	public float speed(float partialTick) {
		return Mth.lerp(partialTick, speedOld, speed);
	}

	public float position(float partialTick) {
		return position - speed * (1.0F - partialTick);
	}
}
