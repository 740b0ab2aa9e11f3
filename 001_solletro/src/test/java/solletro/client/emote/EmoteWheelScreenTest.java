package solletro.client.emote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import solletro.client.PlayerAnimationEngine;
import standin.Game;

class EmoteWheelScreenTest {
	@Test
	void theMenuKeyOpensTheWheelWhoseTilePlaysTheEmoteWithItsFace(@TempDir Path dir) throws IOException {
		// The guide was seen in an earlier session, so no screen opens by itself.
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		// Without this marker the guide opens by itself after 40 ticks and takes the key presses
		// meant for the wheel.
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen\n");
		List<Path> packs = List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/emote_bow"));
		Game game = Game.start(dir, packs);
		game.tick();
		game.press(GLFW.GLFW_KEY_F5);
		// The game ticks and draws the player between the two keys.
		game.play(1);
		game.press(GLFW.GLFW_KEY_C);
		assertInstanceOf(EmoteWheelScreen.class, game.minecraft.screen);
		// The same key that opens the wheel closes it.
		game.press(GLFW.GLFW_KEY_C);
		assertNull(game.minecraft.screen);

		game.press(GLFW.GLFW_KEY_C);
		Button bow = game.minecraft.screen.children().stream().map(Button.class::cast)
			.filter(button -> button.getMessage().getString().startsWith("Bow")).findFirst().orElseThrow();
		// Clicking the tile's centre plays the emote and closes the wheel in the same step.
		game.click(bow.getX() + bow.getWidth() / 2.0, bow.getY() + bow.getHeight() / 2.0);
		assertNull(game.minecraft.screen);

		// The pack's bow clip holds the right arm at z 60 degrees for 2 s, with the face "grin".
		game.play(10);
		assertEquals(Math.toRadians(60), game.model(game.player).rightArm.zRot, 1e-3);
		assertEquals("grin", PlayerAnimationEngine.emoteFace(game.player));
		// 10 + 35 = 45 ticks is past the clip's 2 s (40 ticks at 20 a second), so the arm and the
		// face are back at rest.
		game.play(35);
		assertEquals(0, game.model(game.player).rightArm.zRot, 1e-3);
		assertNull(PlayerAnimationEngine.emoteFace(game.player));

		// A resource reload gives the player a fresh state, which does not play the ended emote again.
		game.loader.reload(packs);
		// 10 ticks would again be mid-clip if the fresh state restarted the bow.
		game.play(10);
		assertEquals(0, game.model(game.player).rightArm.zRot, 1e-3);
	}
}
