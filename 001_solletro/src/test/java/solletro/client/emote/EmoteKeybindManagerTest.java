package solletro.client.emote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class EmoteKeybindManagerTest {
	@Test
	void emoteKeysReboundInAnEarlierSessionComeBackAndAreSavedUnderTheirNames(@TempDir Path dir) throws IOException {
		// The player rebound Wave to H, and Bow to K in a version that saved it under its display name.
		Path options = dir.resolve("options.txt");
		// The first line uses the binding's own name, the second the display-name form; both must
		// be read back and mapped to their emotes.
		Files.writeString(options, "key_key.punchy_moves.emote.wave:key.keyboard.h\nkey_Punchy Emote: Bow:key.keyboard.k\n");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/emote_bow")));
		// The game rewrites options.txt before the pack's keys exist, dropping their lines.
		game.minecraft.options.save();
		game.tick();

		// The keys are back (from the file as it was at start) and saved with the options under their own names.
		game.minecraft.options.save();
		List<String> saved = Files.readAllLines(options);
		assertTrue(saved.contains("key_key.punchy_moves.emote.wave:key.keyboard.h"), saved::toString);
		assertTrue(saved.contains("key_key.punchy_moves.emote.bow:key.keyboard.k"), saved::toString);
		// The menu key is not in the file, so it is saved with its default C alongside the
		// restored emote keys.
		assertTrue(saved.contains("key_key.punchy_moves.emote_menu:key.keyboard.c"), saved::toString);
		// Where the game names a binding (the Controls list), an emote's binding reads as its emote.
		assertEquals("Emote: Bow", Component.translatable("key.punchy_moves.emote.bow").getString());

		// K plays Bow (the right arm held at z 60 degrees); its pack default J does nothing now.
		game.press(GLFW.GLFW_KEY_F5);
		// J would play Bow only if the pack default still applied, so a zero arm after 10 ticks
		// shows K replaced it.
		game.press(GLFW.GLFW_KEY_J);
		game.play(10);
		assertEquals(0, game.model(game.player).rightArm.zRot, 1e-3);
		game.press(GLFW.GLFW_KEY_K);
		game.play(10);
		// 10 ticks is half a second into the clip, where it holds the arm at 60 degrees.
		assertEquals(Math.toRadians(60), game.model(game.player).rightArm.zRot, 1e-3);
	}
}
