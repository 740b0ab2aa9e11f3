// Stand-in for Minecraft 1.21.1's JukeboxBlockEntity: a jukebox and its song player.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
	private final JukeboxSongPlayer jukeboxSongPlayer = new JukeboxSongPlayer();

	public JukeboxBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}

	public JukeboxSongPlayer getSongPlayer() {
		return jukeboxSongPlayer;
	}
}
