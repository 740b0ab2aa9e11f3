// Stand-in for Minecraft 1.21.1's Fluid: a fluid type (water, lava or none).
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
	private final FluidState defaultState;

	public Fluid(boolean empty) {
		defaultState = new FluidState(this, empty ? 0 : FluidState.AMOUNT_FULL);
	}

	public FluidState defaultFluidState() {
		return defaultState;
	}

	/**
	 * Asks the registry on every call, where Minecraft's Fluid returns the one holder it made with
	 * the fluid.
	 */
	public Holder<Fluid> builtInRegistryHolder() {
		return BuiltInRegistries.FLUID.wrapAsHolder(this);
	}

	public boolean is(TagKey<Fluid> tag) {
		return builtInRegistryHolder().is(tag);
	}
}
