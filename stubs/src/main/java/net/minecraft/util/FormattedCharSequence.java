// Stand-in for Minecraft 1.21.1's FormattedCharSequence: a line of styled text (Font.split makes them, drawString draws them).
package net.minecraft.util;

public interface FormattedCharSequence {
}
