// Stand-in for Minecraft 1.21.1's Component: chat text, literal or translated through Language.
package net.minecraft.network.chat;

public interface Component {
	String getString();

	Style getStyle();

	MutableComponent copy();

	static MutableComponent empty() {
		return literal("");
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, null, new Object[0]);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(null, key, null, new Object[0]);
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, null, args);
	}

	static MutableComponent translatableWithFallback(String key, String fallback) {
		return new MutableComponent(null, key, fallback, new Object[0]);
	}
}
