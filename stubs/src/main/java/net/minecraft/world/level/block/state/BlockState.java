// Stand-in for Minecraft 1.21.1's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
		this.block = block;
		this.values = Map.copyOf(values);
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block other) {
		return block == other;
	}

	public boolean is(TagKey<Block> tag) {
		return block.builtInRegistryHolder().is(tag);
	}

	public boolean isAir() {
		return block.isAir();
	}

	/** Solid ground: a block that collides and is no fluid. */
	public boolean blocksMotion() {
		return block.hasCollision() && !block.isAir() && getFluidState().isEmpty();
	}

	/** Every colliding block is a full cube here, so each of its faces is sturdy. */
	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
		return blocksMotion();
	}

	public int getLightEmission() {
		return block.getLightEmission(this);
	}

	public FluidState getFluidState() {
		return block.getFluidState(this);
	}

	public Collection<Property<?>> getProperties() {
		return values.keySet();
	}

	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> value = values.get(property);
		if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		return property.getValueClass().cast(value);
	}

	/** This state with {@code property} set to {@code value} (the property is added when missing). */
	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		// A property the block lacks is added here, while Minecraft throws
		// IllegalArgumentException.
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		// Each call builds a new object, while Minecraft hands back one shared state per set of
		// values, so compare states with equals, not ==.
		return new BlockState(block, changed);
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
		return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BlockState state && state.block == block && state.values.equals(values);
	}

	@Override
	public int hashCode() {
		return block.hashCode() * 31 + values.hashCode();
	}

	@Override
	public String toString() {
		return block + (values.isEmpty() ? "" : values.toString());
	}
}
