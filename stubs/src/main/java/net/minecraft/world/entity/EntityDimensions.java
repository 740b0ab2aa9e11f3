// Stand-in for Minecraft 1.21.1's EntityDimensions: an entity's box size and eye height.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
	/** A box whose eyes are at 85% of its height. */
	public static EntityDimensions scalable(float width, float height) {
		return new EntityDimensions(width, height, height * 0.85F);
	}
}
