// Stand-in for Minecraft 1.21.1's BlockGetter: block, fluid and block entity lookup, and the block ray cast.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
	BlockState getBlockState(BlockPos pos);

	BlockEntity getBlockEntity(BlockPos pos);

	default FluidState getFluidState(BlockPos pos) {
		return getBlockState(pos).getFluidState();
	}

	/** Marches the ray block by block from its start and returns the first block it enters, else a miss at its end. */
	default BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 to = context.getTo();
		double[] start = {from.x, from.y, from.z};
		double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
		int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
		int[] step = new int[3];
		double[] next = new double[3];
		double[] stride = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			step[axis] = delta[axis] > 0 ? 1 : delta[axis] < 0 ? -1 : 0;
			stride[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / delta[axis]);
			double border = step[axis] > 0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis];
			next[axis] = step[axis] == 0 ? Double.POSITIVE_INFINITY : border * stride[axis];
		}
		while (true) {
			BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
			if (context.stopsAt(getBlockState(pos))) {
				// Each block the ray stops at is clipped as a full unit cube here, while Minecraft
				// clips the block's own outline or collision shape, so a slab or a torch is hit as
				// if it were a whole block.
				BlockHitResult hit = AABB.clip(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)), from, to, pos);
				if (hit != null) return hit;
			}
			int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
			if (next[axis] > 1.0) break;
			cell[axis] += step[axis];
			next[axis] += stride[axis];
		}
		Direction face = Direction.getNearest(-delta[0], -delta[1], -delta[2]);
		return BlockHitResult.miss(to, face, BlockPos.containing(to));
	}
}
