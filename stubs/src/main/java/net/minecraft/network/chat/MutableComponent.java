// Stand-in for Minecraft 1.21.1's MutableComponent: text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
	private final String literal;
	private final String key;
	private final String fallback;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(String literal, String key, String fallback, Object[] args) {
		this.literal = literal;
		this.key = key;
		this.fallback = fallback;
		this.args = args;
	}

	@Override
	public String getString() {
		StringBuilder text = new StringBuilder(literal != null ? literal : translate());
		for (Component sibling : siblings) text.append(sibling.getString());
		return text.toString();
	}

	/** Fills %s and %n$s from the arguments (%% is a percent sign). */
	private String translate() {
		String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c != '%' || i + 1 >= format.length()) {
				out.append(c);
				continue;
			}
			int end = i + 1;
			while (end < format.length() && Character.isDigit(format.charAt(end))) end++;
			if (format.charAt(i + 1) == '%') {
				out.append('%');
				i++;
			} else if (end == i + 1 && format.charAt(end) == 's') {
				out.append(argument(next++));
				i = end;
			} else if (end > i + 1 && format.startsWith("$s", end)) {
				out.append(argument(Integer.parseInt(format.substring(i + 1, end)) - 1));
				i = end + 1;
			} else {
				// Unknown placeholders such as %d stay as written here, whereas the game rejects
				// them and shows the whole format string unchanged.
				out.append(c);
			}
		}
		return out.toString();
	}

	private String argument(int index) {
		// An index out of range gives empty text here, whereas the game falls back to the whole
		// format string instead.
		if (index < 0 || index >= args.length) return "";
		return args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]);
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public MutableComponent copy() {
		MutableComponent copy = new MutableComponent(literal, key, fallback, args);
		copy.siblings.addAll(siblings);
		copy.style = style;
		return copy;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	public MutableComponent withStyle(ChatFormatting format) {
		style = style.applyFormat(format);
		return this;
	}

	public MutableComponent withStyle(UnaryOperator<Style> change) {
		style = change.apply(style);
		return this;
	}
}
