// Stand-in for Minecraft 1.21.1's Style: the font and formats of a piece of text. The stand-in draws no glyphs,
// so a style changes nothing that can be read back.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
	public static final Style EMPTY = new Style();

	private Style() {
	}

	/**
	 * These return this unchanged, while Minecraft's Style returns a copy with the font or format
	 * set.
	 */
	public Style withFont(ResourceLocation font) {
		return this;
	}

	public Style applyFormat(ChatFormatting format) {
		return this;
	}
}
