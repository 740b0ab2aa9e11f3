// Stand-in for Minecraft 1.21.1's FluidState: a fluid with its amount (8 for a source) and height.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
	public static final int AMOUNT_FULL = 8;

	private final Fluid type;
	private final int amount;

	public FluidState(Fluid type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Fluid getType() {
		return type;
	}

	public boolean isEmpty() {
		return amount <= 0;
	}

	public boolean is(TagKey<Fluid> tag) {
		return type.is(tag);
	}

	/** The fluid's surface height within its block: full under more of the same fluid, else amount / 9. */
	public float getHeight(BlockGetter level, BlockPos pos) {
		return level.getFluidState(pos.above()).getType() == type ? 1.0F : amount / 9.0F;
	}
}
