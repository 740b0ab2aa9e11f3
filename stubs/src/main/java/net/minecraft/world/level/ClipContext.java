// Stand-in for Minecraft 1.21.1's ClipContext: a ray from one point to another and which block shapes stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
	private final Vec3 from;
	private final Vec3 to;
	private final Block block;

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
		this.from = from;
		this.to = to;
		this.block = block;
	}

	public Vec3 getFrom() {
		return from;
	}

	public Vec3 getTo() {
		return to;
	}

	/** Whether the ray stops at this block state: any block for OUTLINE, a colliding one for COLLIDER; never a
	 *  block of fluid (only Fluid.NONE is used). */
	public boolean stopsAt(BlockState state) {
		return !state.isAir() && state.getFluidState().isEmpty() && (block == Block.OUTLINE || state.getBlock().hasCollision());
	}

	public enum Block {
		COLLIDER, OUTLINE
	}

	public enum Fluid {
		NONE
	}
}
