// Stand-in for Minecraft 1.21.1's Fluids: no fluid, water and lava, in their fluid tags.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/**
 * There is no flowing water or lava here, while Minecraft also registers flowing_water and
 * flowing_lava.
 */
public final class Fluids {
	public static final Fluid EMPTY = register("empty", new Fluid(true), null);
	public static final Fluid WATER = register("water", new Fluid(false), FluidTags.WATER);
	public static final Fluid LAVA = register("lava", new Fluid(false), FluidTags.LAVA);

	private Fluids() {
	}

	private static Fluid register(String name, Fluid fluid, TagKey<Fluid> tag) {
		ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
		Registry.register(BuiltInRegistries.FLUID, id, fluid);
		if (tag != null) BuiltInRegistries.FLUID.getHolder(id).orElseThrow().bindTags(List.of(tag));
		return fluid;
	}
}
