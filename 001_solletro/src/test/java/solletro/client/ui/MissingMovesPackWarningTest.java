package solletro.client.ui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import solletro.client.camera.ShoulderCameraScreen;
import solletro.client.emote.EmoteWheelScreen;
import standin.Game;

/** Without a moves pack, the player's first action in third person opens the warning (through the game's tick). */
class MissingMovesPackWarningTest {
	@Test
	void firstActionWithoutAPackOpensTheWarning(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		game.tick();
		// In first person the body is not seen: an attack opens nothing.
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
		// The button is held across a tick so the game sees the attack.
		game.tick();
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
		game.tick();
		assertNull(game.minecraft.screen);

		game.press(GLFW.GLFW_KEY_F5);
		game.tick();
		// Switching the camera is not itself an action.
		assertNull(game.minecraft.screen);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
		game.tick();
		assertInstanceOf(MissingMovesPackScreen.class, game.minecraft.screen);
	}

	@Test
	void warningWaitsForAFreshActionAndEndsWithThePack(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		game.press(GLFW.GLFW_KEY_F5);
		game.tick();
		// W held while the settings screen opens: no warning over that screen, nor when it closes with W still held.
		game.keyDown(GLFW.GLFW_KEY_W);
		// F7 opens the shoulder camera screen while W is already down.
		game.press(GLFW.GLFW_KEY_F7);
		game.tick();
		assertInstanceOf(ShoulderCameraScreen.class, game.minecraft.screen);
		game.press(GLFW.GLFW_KEY_ESCAPE);
		// Two ticks after the screen closes with W held: a held key from before is not a fresh
		// action.
		game.ticks(2);
		assertNull(game.minecraft.screen);
		// Pressed again, W is a fresh action.
		game.keyUp(GLFW.GLFW_KEY_W);
		// Releasing W first makes the next press a fresh one.
		game.tick();
		game.keyDown(GLFW.GLFW_KEY_W);
		game.tick();
		assertInstanceOf(MissingMovesPackScreen.class, game.minecraft.screen);
		// Closed while W is still held: the same press does not bring it back.
		game.press(GLFW.GLFW_KEY_ESCAPE);
		// Closed with W still held: this press does not bring the warning back.
		game.ticks(2);
		assertNull(game.minecraft.screen);
		game.keyUp(GLFW.GLFW_KEY_W);
		game.tick();

		// The emote menu key (C) shows the warning in place of the emote wheel.
		game.press(GLFW.GLFW_KEY_C);
		assertInstanceOf(MissingMovesPackScreen.class, game.minecraft.screen);
		game.press(GLFW.GLFW_KEY_ESCAPE);
		// A tick after closing, before the packs change.
		game.tick();

		// Once a reload brings a moves pack, actions are free and C opens the wheel.
		game.loader.reload(List.of(Path.of("src/test/resources/packs/base")));
		game.keyDown(GLFW.GLFW_KEY_W);
		// With the moves pack loaded, W held for 2 ticks opens nothing.
		game.ticks(2);
		assertNull(game.minecraft.screen);
		game.keyUp(GLFW.GLFW_KEY_W);
		game.press(GLFW.GLFW_KEY_C);
		assertInstanceOf(EmoteWheelScreen.class, game.minecraft.screen);
	}
}
