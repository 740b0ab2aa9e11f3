/*
 * Keeps the client's Better Combat animation mode in memory. The mode is loaded lazily from a JSON
 * file in the game directory and written back after every change. mode, enabled and cycle go
 * through load, which reads at most once. reset skips reading and overwrites the file with AUTO.
 */
package solletro.client.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

/** Client-side preference for the Better Combat animation mode, stored as JSON in the game directory. */
public final class CombatAnimationSettings {
	public enum Mode {
		/** Enabled only when the pack supports it. */
		AUTO,
		/** Always enabled. */
		ON,
		/** Always disabled. */
		OFF;

		public boolean enabled(boolean packSupport) {
			return this == ON || (this == AUTO && packSupport);
		}

		public Mode next() {
			// Wraps by ordinal: AUTO goes to ON, ON to OFF, and OFF back to AUTO.
			return values()[(ordinal() + 1) % values().length];
		}
	}

	private static boolean loaded;
	private static Mode mode = Mode.AUTO;

	private CombatAnimationSettings() {
	}

	public static Mode mode() {
		load();
		return mode;
	}

	public static boolean enabled(boolean packSupport) {
		return mode().enabled(packSupport);
	}

	public static void cycle() {
		load();
		mode = mode.next();
		save();
	}

	public static void reset() {
		loaded = true;
		mode = Mode.AUTO;
		save();
	}

	private static Path file() {
		Minecraft minecraft = Minecraft.getInstance();
		// Falls back to the working directory when no client instance exists.
		Path game = minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
		return game.resolve("config/punchy_moves/better_combat.json");
	}

	private static void load() {
		if (loaded) {
			return;
		}
		// Set before reading, so a missing or unreadable file is not retried on every call.
		loaded = true;
		if (!Files.isRegularFile(file())) {
			return;
		}
		try {
			JsonObject json = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			// Expects an object such as {"mode":"on"}, with case ignored. An unknown name, a
			// missing key or JSON that is not an object all throw into the AUTO fallback.
			mode = Mode.valueOf(json.get("mode").getAsString().toUpperCase(Locale.ROOT));
		} catch (Exception exception) {
			mode = Mode.AUTO;
			LoggerFactory.getLogger("punchy_moves")
					.warn("Could not read Better Combat animation preference; using AUTO", exception);
		}
	}

	private static void save() {
		try {
			Files.createDirectories(file().getParent());
			JsonObject json = new JsonObject();
			// Stored in lower case, which load accepts because it upper-cases before valueOf.
			json.addProperty("mode", mode.name().toLowerCase(Locale.ROOT));
			Files.writeString(file(), json + System.lineSeparator(), StandardCharsets.UTF_8);
		} catch (Exception exception) {
			// A failed save only logs; the new mode still holds in memory for this session.
			LoggerFactory.getLogger("punchy_moves")
					.warn("Could not save Better Combat animation preference", exception);
		}
	}
}
