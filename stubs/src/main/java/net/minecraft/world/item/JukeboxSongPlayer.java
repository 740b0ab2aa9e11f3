// Stand-in for Minecraft 1.21.1's JukeboxSongPlayer: whether a jukebox is playing.
package net.minecraft.world.item;

public class JukeboxSongPlayer {
	private boolean playing;

	public boolean isPlaying() {
		return playing;
	}

	public void play() {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
