// Stand-in for Minecraft 1.21.1's JukeboxBlock: a jukebox, with or without a record.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class JukeboxBlock extends Block {
	public static final BooleanProperty HAS_RECORD = BooleanProperty.create("has_record");

	public JukeboxBlock(Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState().setValue(HAS_RECORD, false));
	}
}
