package solletro.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class ShortcutsPageTest {
	/**
	 * This name is used twice: to find the KeyMapping among the options and to find its label in
	 * the drawn text.
	 */
	private static final String TOGGLE = "key.punchy_moves.camera_toggle_v";

	/**
	 * F7 opens the settings screen, and its Shortcuts page shows the camera toggle's current key.
	 * "Open controls" leads to the game's key binds. After the toggle is rebound there and the
	 * player returns, the page must show the new key, and in the world only the new key switches
	 * the camera.
	 */
	@Test
	void theShortcutsPageShowsAShortcutReboundInTheControlsAndTheNewKeyActs(@TempDir Path dir) {
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base")));
		game.tick();
		game.press(GLFW.GLFW_KEY_F7);
		ShoulderCameraScreen screen = assertInstanceOf(ShoulderCameraScreen.class, game.minecraft.screen);
		click(game, widget(screen, "punchy_moves.ui.shortcuts"));
		// Before any rebinding, the page shows the default key V.
		assertEquals(Component.translatable("key.keyboard.v").getString(), shownKey(game));

		// "Open controls" opens the game's key binds over the settings; there the player binds the camera toggle to K.
		click(game, widget(screen, "punchy_moves.ui.open_controls"));
		assertInstanceOf(KeyBindsScreen.class, game.minecraft.screen);
		KeyMapping toggle = Arrays.stream(game.minecraft.options.keyMappings)
			.filter(mapping -> mapping.getName().equals(TOGGLE)).findFirst().orElseThrow();
		toggle.setKey(InputConstants.getKey("key.keyboard.k"));
		// setKey only changes this mapping's own key. resetMapping rebuilds the game's
		// key-to-mapping lookup, and without it a press of K would not reach the toggle.
		KeyMapping.resetMapping();
		game.press(GLFW.GLFW_KEY_ESCAPE);
		// Escape on the key binds returns to the same screen instance, not to a new one.
		assertSame(screen, game.minecraft.screen);
		assertEquals(Component.translatable("key.keyboard.k").getString(), shownKey(game));

		// In the world V does nothing now and K turns the shoulder camera on.
		game.press(GLFW.GLFW_KEY_ESCAPE);
		assertNull(game.minecraft.screen);
		game.press(GLFW.GLFW_KEY_V);
		// V no longer reaches the toggle, so the view stays first person until K is pressed.
		assertEquals(CameraType.FIRST_PERSON, game.minecraft.options.getCameraType());
		game.press(GLFW.GLFW_KEY_K);
		assertEquals(CameraType.THIRD_PERSON_BACK, game.minecraft.options.getCameraType());
	}

	/** The key drawn after the camera toggle's name on the Shortcuts page. */
	private static String shownKey(Game game) {
		// A frame is drawn first so the text list reflects the page as it is now.
		game.frame(1.0F);
		List<String> text = game.minecraft.gameRenderer.lastGui().drawnText();
		// The key is read as the string drawn right after the toggle's translated name.
		return text.get(text.indexOf(Component.translatable(TOGGLE).getString()) + 1);
	}

	/**
	 * Picks the first child whose message equals the translated label. orElseThrow fails the test
	 * when none matches.
	 */
	private static AbstractWidget widget(ShoulderCameraScreen screen, String key) {
		String label = Component.translatable(key).getString();
		return screen.children().stream().map(AbstractWidget.class::cast)
			.filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
	}

	/**
	 * Clicks the widget's centre; for example, x 100 and width 150 give 175.
	 */
	private static void click(Game game, AbstractWidget widget) {
		game.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
	}
}
