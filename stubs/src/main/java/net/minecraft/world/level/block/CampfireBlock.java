// Stand-in for Minecraft 1.21.1's CampfireBlock: a campfire, lit or not.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
	public static final BooleanProperty LIT = BooleanProperty.create("lit");

	public CampfireBlock(Properties properties) {
		super(properties);
		// Only LIT exists here, while Minecraft's campfire also has facing, signal_fire and
		// waterlogged.
		registerDefaultState(defaultBlockState().setValue(LIT, true));
	}

	public static boolean isLitCampfire(BlockState state) {
		return state.getBlock() instanceof CampfireBlock && state.getValue(LIT);
	}
}
