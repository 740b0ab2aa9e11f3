package solletro.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class SettingsFilesTest {
	@Test
	void brokenFilesGiveTheDefaultsTheMiscTogglesCycleFromAndSave(@TempDir Path dir) throws IOException {
		Path config = Files.createDirectories(dir.resolve("config/punchy_moves"));
		// A value that is no number spoils the camera file: the horizontal offset read before it is dropped too.
		Files.writeString(config.resolve("camera.json"), "{\"horizontal\": 2.0, \"depth\": \"far\"}");
		// "sometimes" is not a mode, so this file falls back to its default, auto.
		Files.writeString(config.resolve("better_combat.json"), "{\"mode\": \"sometimes\"}");
		// An empty object leaves every field at its default; for Spatial GUI that is full.
		Files.writeString(config.resolve("spatial_gui.json"), "{}");
		Game game = Game.start(dir, List.of());
		game.tick();
		game.press(GLFW.GLFW_KEY_F7);
		ShoulderCameraScreen screen = assertInstanceOf(ShoulderCameraScreen.class, game.minecraft.screen);
		List<AbstractWidget> widgets = screen.children().stream().map(AbstractWidget.class::cast).toList();
		String misc = Component.translatable("punchy_moves.ui.misc").getString();
		// The tab is found by its translated label, so the test does not depend on widget order.
		click(game, widgets.stream().filter(w -> w.getMessage().getString().equals(misc)).findFirst().orElseThrow());

		// The Misc page shows four of its ten toggles; a click at the foot of its scroll bar (right of the toggles,
		// as tall as four rows: 4 x 42 + 3 x 4) shows the last ones, Better Combat (9th) and Spatial GUI (10th).
		List<Button> toggles = widgets.stream().filter(w -> w instanceof Button && w.getMessage().getString().isEmpty())
			.map(Button.class::cast).toList();
		Button first = toggles.getFirst();
		// The bar is 4 x 42 + 3 x 4 = 180 tall from the first row's top, so y + 179 is its last
		// pixel; x is 9 past the toggle's right edge.
		game.click(first.getX() + first.getWidth() + 9, first.getY() + 179);
		Button betterCombat = toggles.get(8), spatialGui = toggles.get(9);
		assertTrue(betterCombat.visible && spatialGui.visible);

		// Each toggle steps to the mode after the default: Better Combat auto -> on, Spatial GUI full -> partial.
		click(game, betterCombat);
		// Each click writes its file at once, before the screen is closed.
		assertEquals("on", read(config.resolve("better_combat.json")).get("mode").getAsString());
		click(game, spatialGui);
		assertEquals("partial", read(config.resolve("spatial_gui.json")).get("mode").getAsString());

		// Closing the screen saves the camera file with the defaults.
		game.press(GLFW.GLFW_KEY_ESCAPE);
		assertNull(game.minecraft.screen);
		JsonObject camera = read(config.resolve("camera.json"));
		// The 2.0 read from the broken file did not survive: the saved value is the default.
		assertEquals(ShoulderCameraSettings.DEFAULT_HORIZONTAL, camera.get("horizontal").getAsFloat());
		assertEquals(ShoulderCameraSettings.DEFAULT_DEPTH, camera.get("depth").getAsFloat());
	}

	private static JsonObject read(Path file) throws IOException {
		return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
	}

	private static void click(Game game, AbstractWidget widget) {
		game.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
	}
}
