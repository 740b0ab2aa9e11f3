// Stand-in for Minecraft 1.21.1's Language: the loaded translations that translatable text resolves through.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
	/**
	 * Starts empty, while the game's default instance holds the bundled English translations.
	 */
	private static Language instance = new Language(Map.of());

	private final Map<String, String> entries;

	public Language(Map<String, String> entries) {
		this.entries = new HashMap<>(entries);
	}

	public static Language getInstance() {
		return instance;
	}

	public static void inject(Language language) {
		instance = language;
	}

	public String getOrDefault(String key, String fallback) {
		return entries.getOrDefault(key, fallback);
	}

	public boolean has(String key) {
		return entries.containsKey(key);
	}
}
