package solletro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** An editor previews a clip on the local player before it is saved. */
class StudioPreviewTest {
	/**
	 * A one-second clip turning right_arm about x from 0 to the %d degrees at 1.0. At time t the
	 * arm sits at t times that value.
	 */
	private static final String RAISE = "{\"animation_length\": 1.0, \"bones\": {\"right_arm\": "
		+ "{\"rotation\": {\"0.0\": [0, 0, 0], \"1.0\": [%d, 0, 0]}}}}";

	private static float degrees(ModelPart part) {
		return (float) Math.toDegrees(part.xRot);
	}

	@Test
	void previewShowsSeeksAndHides(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base")));
		PlayerModel<?> model = game.model(game.player);
		game.press(GLFW.GLFW_KEY_F5);
		game.play(10);

		// A blank name is refused with a message. Malformed JSON also returns text, and only
		// success returns null.
		assertEquals("A preview clip needs a name", StudioPreview.show(" ", String.format(RAISE, -60)));
		assertNotNull(StudioPreview.show("raise", "{\"bones\": "));
		assertNull(StudioPreview.show("raise", String.format(RAISE, -60)));
		// Half way through the -60 clip: 0.5 * -60 = -30 degrees.
		StudioPreview.seek(0.5F, false);
		game.play(2);
		// The clip owns the whole body: the pack's idle no longer moves the left arm.
		assertEquals(-30.0F, degrees(model.rightArm), 1e-3F);
		assertEquals(0.0F, degrees(model.leftArm), 1e-3F);
		StudioPreview.seek(0.75F, false);
		game.play(1);
		assertEquals(-45.0F, degrees(model.rightArm), 1e-3F);
		// An edited clip is shown at the same moment.
		assertNull(StudioPreview.show("raise", String.format(RAISE, -100)));
		game.play(1);
		// The edit keeps the 0.75 seek: 0.75 * -100 = -75.
		assertEquals(-75.0F, degrees(model.rightArm), 1e-3F);
		// Without Punchy Expressions the face preview says so.
		assertEquals("Facial preview requires Punchy Expressions", StudioPreview.faces("{}", "{}"));

		StudioPreview.hide();
		game.play(1);
		// Back to the pack's idle: left_arm x 0 -> 20 over the first second of 2, at 20 ticks a second.
		float idle = game.player.tickCount * 0.05F % 2.0F;
		assertEquals(0.0F, degrees(model.rightArm), 1e-3F);
		// A triangle wave: 20 times the distance to the nearer loop end. At 0.5 s into the loop
		// that is 10 degrees, and at 1 s it is 20.
		assertEquals(20.0F * Math.min(idle, 2.0F - idle), degrees(model.leftArm), 1e-3F);
	}
}
