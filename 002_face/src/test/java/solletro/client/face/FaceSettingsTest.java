/*
 * Checks that setters write face.json at once, that reload reads every value back, and how damaged
 * files fall back to defaults.
 */
package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModLoader;

class FaceSettingsTest {
	/**
	 * A skin key, under which lid colours are stored per skin.
	 */
	private static final String SKIN = "minecraft:skins/mine";

	@Test
	void settingsChangedAreWrittenToFaceJsonAndReadBackAtTheNextStart(@TempDir Path dir) throws IOException {
		ModLoader.start(dir, List.of());
		// Reloading first starts from this test's empty config directory, before any setter writes
		// the file.
		FaceSettings.reload();
		FaceSettings.setBlinkSeconds(5f);
		FaceSettings.setReaction("night", false);
		FaceSettings.setLidColor(SKIN, 0x123456);
		// Different eyes: the right eye alone gets glowing pupils.
		FaceSettings.setEyesApart(true);
		FaceSettings.setGlows(FaceSettings.RIGHT_EYE, FaceSettings.GLOW_PUPILS, true);

		JsonObject json = JsonParser.parseString(Files.readString(dir.resolve("config/punchy_moves/face.json")))
			.getAsJsonObject();
		assertEquals(5f, json.get("blink_seconds").getAsFloat());
		assertTrue(json.getAsJsonObject("right_eye").getAsJsonObject("glow").get("pupils").getAsBoolean());
		assertFalse(json.getAsJsonObject("glow").get("pupils").getAsBoolean());

		// This reload has to rebuild every value from the file written above.
		FaceSettings.reload();
		assertEquals(5f, FaceSettings.blinkSeconds());
		assertFalse(FaceSettings.reaction("night"));
		// The lid colour was set for the skin as a whole, yet it reads back for the right eye.
		assertEquals(0x123456, FaceSettings.lidColor(SKIN, FaceSettings.RIGHT_EYE));
		assertTrue(FaceSettings.eyesApart());
		assertEquals(FaceSettings.GLOW_PUPILS, FaceSettings.glow(FaceSettings.RIGHT_EYE));
		// A glow of 0 means no glow flag is set for the left eye.
		assertEquals(0, FaceSettings.glow(FaceSettings.LEFT_EYE));
	}

	@Test
	void aBrokenFileGivesTheDefaultsAndABadValueOnlyItsOwnDefault(@TempDir Path dir) throws IOException {
		ModLoader.start(dir, List.of());
		Path file = Files.createDirectories(dir.resolve("config/punchy_moves")).resolve("face.json");
		// The missing closing brace makes the whole file unreadable, so even the faces value of
		// false is ignored and every setting keeps its default.
		Files.writeString(file, "{\"faces\": false, \"blink_seconds\": 6");
		FaceSettings.reload();
		assertTrue(FaceSettings.faces());
		assertEquals(FaceSettings.DEFAULT_BLINK_SECONDS, FaceSettings.blinkSeconds());

		// The file now parses, but blink_seconds is not a number, glitter is not a known sparkle
		// and #zz0000 is not hex. Each of those alone falls back, while faces, daydream_seconds
		// and the brow glow are kept.
		Files.writeString(file, "{\"faces\": false, \"blink_seconds\": \"slow\", \"sparkle\": \"glitter\","
			+ " \"daydream_seconds\": 60, \"glow\": {\"brows\": true}, \"sparkle_color\": \"#zz0000\"}");
		FaceSettings.reload();
		assertFalse(FaceSettings.faces());
		assertEquals(60f, FaceSettings.daydreamSeconds());
		// Glow asked for without an eye gives the shared glow flags.
		assertEquals(FaceSettings.GLOW_BROWS, FaceSettings.glow());
		assertEquals(FaceSettings.DEFAULT_BLINK_SECONDS, FaceSettings.blinkSeconds());
		assertEquals(FaceSettings.SPARKLE_OFF, FaceSettings.sparkle());
		assertEquals(FaceSettings.DEFAULT_SPARKLE_COLOR, FaceSettings.sparkleColor());
	}
}
