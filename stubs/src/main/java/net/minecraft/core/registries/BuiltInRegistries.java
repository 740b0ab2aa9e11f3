// Stand-in for Minecraft 1.21.1's BuiltInRegistries: the registries the game's own content is put in.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
	public static final Registry<Item> ITEM = new DefaultedMappedRegistry<>("air", Registries.ITEM);
	public static final Registry<Block> BLOCK = new DefaultedMappedRegistry<>("air", Registries.BLOCK);
	public static final Registry<Fluid> FLUID = new DefaultedMappedRegistry<>("empty", Registries.FLUID);
	public static final Registry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE);

	private BuiltInRegistries() {
	}
}
