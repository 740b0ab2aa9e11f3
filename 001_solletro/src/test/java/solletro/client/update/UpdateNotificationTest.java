/*
 * Checks the update toast end to end. UpdateNotification's static CHECKER is given, by reflection,
 * an executor that runs each task on the calling thread and a transport with a fixed answer, so
 * the check is done before the first frame. The toast text is then sought in the drawn GUI. A
 * click inside its layout opens the project page, and the next frame no longer draws it.
 */
package solletro.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class UpdateNotificationTest {
	/** Modrinth's answer: a newer listed version for this game and loader (the installed one is 1.0.0). */
	private static final String MODRINTH = "[{\"version_number\":\"1.1.0\",\"status\":\"listed\","
		+ "\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"]}]";

	@Test
	void aNewerListedVersionShowsAToastWhoseLinkOpensTheProjectPage(@TempDir Path gameDir) throws Exception {
		// The notification's checker asks Modrinth through its transport: here it answers at once, without a network.
		Field checkerField = UpdateNotification.class.getDeclaredField("CHECKER");
		// setAccessible lets the test read the field whatever its access.
		checkerField.setAccessible(true);
		// get(null) reads the value of a static field.
		UpdateChecker checker = (UpdateChecker) checkerField.get(null);
		set(checker, "executor", (Executor) Runnable::run);
		set(checker, "transport", (UpdateChecker.Transport) request -> MODRINTH);

		Game game = Game.start(gameDir, List.of());
		// A single frame suffices because the check already ran on this thread.
		game.frame(1.0F);
		assertTrue(game.minecraft.gameRenderer.lastGui().drawnText().contains("v1.0.0 → v1.1.0"));

		game.minecraft.setScreen(new Screen(Component.literal("Paused")) { });
		UpdateToastState.Layout box = UpdateToastState.layout(game.minecraft.getWindow().getGuiScaledWidth(),
			game.minecraft.getWindow().getGuiScale());
		// The layout is in GUI units, so offsets are added there before scaling: a box at (300,
		// 10) with scale 2 is clicked at (640, 104).
		game.click((box.x() + 20) * box.scale(), (box.y() + 42) * box.scale());
		assertEquals(List.of(UpdateChecker.PROJECT_PAGE), Util.getPlatform().opened);
		game.frame(1.0F);
		assertFalse(game.minecraft.gameRenderer.lastGui().drawnText().contains("v1.0.0 → v1.1.0"));
	}

	private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField looks only on the object's own runtime class; it does not find fields
		// declared on a superclass.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
