package solletro.client.camera;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/**
 * F7 opens the camera settings, and simulated mouse input on its slider, Misc tab and one toggle
 * must change what is shown and what is written to camera.json. Widgets are picked by type or
 * label: the Misc tab by its translated text, the first label-less Button as the fence-camera
 * toggle, and the first slider as the horizontal offset.
 */
class ShoulderCameraScreenTest {
	@Test
	void f7OpensTheSettingsWhoseSliderTabAndToggleActOnTheGamesClicks(@TempDir Path dir) throws IOException {
		Game game = Game.start(dir, List.of());
		game.tick();
		game.press(GLFW.GLFW_KEY_F7);
		ShoulderCameraScreen screen = assertInstanceOf(ShoulderCameraScreen.class, game.minecraft.screen);
		List<AbstractWidget> widgets = screen.children().stream().map(AbstractWidget.class::cast).toList();
		String misc = Component.translatable("punchy_moves.ui.misc").getString();
		Button miscTab = (Button) widgets.stream().filter(w -> w.getMessage().getString().equals(misc)).findFirst().orElseThrow();
		// The Misc page's first toggle (fence camera) is hidden on the Camera page.
		Button fence = (Button) widgets.stream()
			.filter(w -> w instanceof Button && w.getMessage().getString().isEmpty()).findFirst().orElseThrow();
		// The fence toggle starts hidden because the Camera page is shown first.
		assertFalse(fence.visible);

		// Pressing the first slider (horizontal offset) shows it alone; dragging it right and letting go saves it.
		AbstractWidget slider = widgets.stream().filter(AbstractSliderButton.class::isInstance).findFirst().orElseThrow();
		// The press lands on the slider's centre so the drag starts on its handle area.
		double x = slider.getX() + slider.getWidth() / 2.0, y = slider.getY() + slider.getHeight() / 2.0;
		game.mouseTo(x, y);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
		// While the button is held, the other widgets, the Misc tab among them, are hidden.
		assertFalse(miscTab.visible);
		game.mouseTo(x + 30, y);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
		assertTrue(miscTab.visible);
		// camera.json is read straight after the release, before the screen closes, so the save
		// must happen on release.
		assertTrue(saved(dir).get("horizontal").getAsFloat() > ShoulderCameraSettings.DEFAULT_HORIZONTAL);

		click(game, miscTab);
		assertTrue(fence.visible);
		click(game, fence);
		// A single click turns the saved fenceCamera value to false.
		assertFalse(saved(dir).get("fenceCamera").getAsBoolean());
	}

	private static JsonObject saved(Path dir) throws IOException {
		return JsonParser.parseString(Files.readString(dir.resolve("config/punchy_moves/camera.json"))).getAsJsonObject();
	}

	private static void click(Game game, AbstractWidget widget) {
		game.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
	}
}
