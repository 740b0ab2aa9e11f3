// Stand-in for Minecraft 1.21.1's ChatFormatting: the text formats the mods apply.
package net.minecraft;

public enum ChatFormatting {
	UNDERLINE
}
