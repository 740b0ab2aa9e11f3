/*
 * Checks that a menu key saved in options.txt by Punchy First Person, used without that mod, opens
 * a screen offering its download. One helper finds a button on that screen by the translated text
 * of a key, and another clicks its centre, so the test drives the screen as a player would.
 */
package solletro.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class FirstPersonMenuKeyTest {
	@Test
	void theMenuKeyWithoutPunchyFirstPersonOffersItsDownload(@TempDir Path dir) throws IOException {
		// Punchy First Person, installed in an earlier session, saved its menu key as F9.
		Files.writeString(dir.resolve("options.txt"), "key_key.punchy.open_main_menu:key.keyboard.f9\n");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base")));
		game.tick();
		// F8 is not the saved key, so it opens nothing; only F9 should open the screen.
		game.press(GLFW.GLFW_KEY_F8);
		assertNull(game.minecraft.screen);
		game.press(GLFW.GLFW_KEY_F9);
		MissingFirstPersonScreen screen = assertInstanceOf(MissingFirstPersonScreen.class, game.minecraft.screen);

		click(game, button(screen, "punchy_moves.missing_first_person.download"));
		// The platform records the links it opens in `opened`, so the download button's effect is
		// checked without a browser.
		assertEquals(List.of(URI.create(MissingFirstPersonScreen.DOWNLOAD_URL)), Util.getPlatform().opened);
		click(game, button(screen, "punchy_moves.missing_first_person.later"));
		assertNull(game.minecraft.screen);
	}

	private static Button button(MissingFirstPersonScreen screen, String key) {
		// Matching the label as translated keeps the test in step with the language file instead
		// of fixed text.
		String label = Component.translatable(key).getString();
		return screen.children().stream().map(Button.class::cast)
			.filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow();
	}

	private static void click(Game game, Button button) {
		// Clicks the button's centre: a 200x20 button at (10, 40) is clicked at (110.0, 50.0), and
		// dividing by 2.0 keeps odd sizes from rounding down.
		game.click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
	}
}
