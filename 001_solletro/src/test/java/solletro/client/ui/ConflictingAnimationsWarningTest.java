package solletro.client.ui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class ConflictingAnimationsWarningTest {
	@Test
	void aFreshAnimationsPlayerPackIsWarnedAboutOnceAndLeadsToThePackScreen(@TempDir Path dir) throws IOException {
		// The player plays with the Fresh Animations player extension selected among the resource packs.
		Path fa = Files.createDirectories(dir.resolve("resourcepacks/FA+Player"));
		// A minimal pack.mcmeta makes the directory a pack the game can select.
		Files.writeString(fa.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 34, \"description\": \"Player extension\"}}");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), fa));
		// One tick is enough for the warning to appear.
		game.tick();
		ConflictingAnimationsScreen screen = assertInstanceOf(ConflictingAnimationsScreen.class, game.minecraft.screen);

		// Its first button (shown for a pack only) opens the resource pack screen; leaving that closes both.
		String packs = Component.translatable("punchy_moves.conflicting_animations.packs").getString();
		Button button = screen.children().stream().map(Button.class::cast)
			.filter(b -> b.getMessage().getString().equals(packs)).findFirst().orElseThrow();
		// Buttons are found by their translated label, so the test follows the language file.
		game.click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
		assertInstanceOf(PackSelectionScreen.class, game.minecraft.screen);
		// Escape from the pack screen does not go back to the warning.
		game.press(GLFW.GLFW_KEY_ESCAPE);
		assertNull(game.minecraft.screen);

		// The pack is still selected, but the warning is not shown again.
		game.ticks(5);
		// The pack is still selected, but 5 more ticks bring the warning back only if it is not
		// shown once.
		assertNull(game.minecraft.screen);
	}
}
