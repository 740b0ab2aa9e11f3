// Stand-in for Minecraft 1.21.1's BlockTags: the block tags the mods check.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
	public static final TagKey<Block> FENCES = create("fences");
	public static final TagKey<Block> STAIRS = create("stairs");
	public static final TagKey<Block> CLIMBABLE = create("climbable");

	private BlockTags() {
	}

	private static TagKey<Block> create(String name) {
		return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
	}
}
