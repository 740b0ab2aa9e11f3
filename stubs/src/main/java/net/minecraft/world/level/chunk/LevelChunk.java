// Stand-in for Minecraft 1.21.1's LevelChunk: the blocks and block entities of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	public void setBlockState(BlockPos pos, BlockState state) {
		if (state.isAir()) blocks.remove(pos);
		else blocks.put(pos.immutable(), state);
		// The block entity is dropped on every call, while Minecraft keeps it when the block
		// itself is unchanged.
		blockEntities.remove(pos);
	}

	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
	}

	public Map<BlockPos, BlockEntity> getBlockEntities() {
		return blockEntities;
	}
}
