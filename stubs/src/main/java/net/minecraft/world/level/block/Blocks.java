// Stand-in for Minecraft 1.21.1's Blocks: the vanilla blocks the mods and items name, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Only these five blocks are registered here, while Minecraft's class registers every vanilla
 * block.
 */
public final class Blocks {
	public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollission().air()));
	public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().noCollission()));
	public static final Block LANTERN = register("lantern", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 15)));
	public static final Block SOUL_LANTERN = register("soul_lantern", new Block(BlockBehaviour.Properties.of().lightLevel(state -> 10)));
	public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(BlockBehaviour.Properties.of()));

	private Blocks() {
	}

	public static Block register(String name, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
	}
}
