// Stand-in for Minecraft 1.21.1's WorldVersion: the game version's id.
package net.minecraft;

public interface WorldVersion {
	String getId();
}
