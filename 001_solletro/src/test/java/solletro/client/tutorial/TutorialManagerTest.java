/*
 * Checks that the guide screen opens by itself on a fresh game directory, and that once closed it
 * never opens again, even for a new game in that directory.
 */
package solletro.client.tutorial;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class TutorialManagerTest {
	@Test
	void opensOnceOnAFreshGameDirectoryAndNotAfterItWasClosed(@TempDir Path gameDir) {
		Game game = Game.start(gameDir, List.of());
		// 60 ticks is past the 40 after which the guide opens by itself.
		game.ticks(60);
		assertInstanceOf(TutorialScreen.class, game.minecraft.screen);

		game.press(GLFW.GLFW_KEY_ESCAPE);
		assertNull(game.minecraft.screen);
		// Closing the guide writes the marker file that later starts read to keep it shut.
		assertTrue(Files.exists(gameDir.resolve("config/punchy_moves/tutorial_seen_v1")));
		game.ticks(60);
		assertNull(game.minecraft.screen);

		Game again = Game.start(gameDir, List.of());
		again.ticks(60);
		assertNull(again.minecraft.screen);
	}
}
