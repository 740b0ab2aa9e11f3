// Stand-in for Minecraft 1.21.1's SharedConstants: the running game version (1.21.1).
package net.minecraft;

public final class SharedConstants {
	private static final WorldVersion CURRENT_VERSION = () -> "1.21.1";

	private SharedConstants() {
	}

	public static WorldVersion getCurrentVersion() {
		return CURRENT_VERSION;
	}
}
