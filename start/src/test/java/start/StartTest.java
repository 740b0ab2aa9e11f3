package start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class StartTest {
	private static final Path PACKS = Path.of("packs");

	@Test
	void startRunsAsTheReadmeSays() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so everything printed is in the buffer once main returns.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Start.main(new String[] {"skin.png", PACKS.resolve("moves").toString(), PACKS.resolve("faces").toString()});
		} finally {
			// Restored even if main throws, so later tests print normally.
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("Mods: [punchy_moves, punchy_expressions]; PlayerModel is a PlayerModelRoot: true"), text);
		// The face layer drew the face's marks on the rendered player; the reload found the skin's eyes.
		assertTrue(text.contains("punchy_moves:textures/face/marks.png]="), text);
		assertTrue(text.contains("Face: eyes found [(1,4), (5,4)]"), text);
		// The face pack's look for the resting face: cheeks 0.6, lids 0.1.
		assertTrue(text.contains("Face now: lids 0.10/0.10, smile 0.60"), text);
		assertTrue(text.contains("Shoulder camera after V: active true"), text);
	}

	@Test
	void walkingLegsFollowThePacksWalkClip(@TempDir Path gameDir) {
		Game game = Game.start(gameDir, List.of(PACKS.resolve("moves")));
		game.press(GLFW.GLFW_KEY_F5);
		game.play(2);
		game.keyDown(GLFW.GLFW_KEY_W);
		// The pack caps the gait at one cycle a second: the 1 s clip advances 0.05 s a tick at walking speed.
		for (int tick = 1; tick <= 40; tick++) {
			game.tick();
			game.frame(1.0F);
			// Ticks 1-19 are not checked; the formula holds from tick 20.
			if (tick < 20) continue;
			float moment = tick * 0.05F % 1.0F;
			// The right leg swings linearly from -30° at moment 0 to 30° at 0.5 and back: tick 25
			// gives moment 0.25 and 0°, tick 30 gives 0.5 and 30°. The left leg mirrors it.
			float rightLeg = moment < 0.5F ? -30.0F + 120.0F * moment : 90.0F - 120.0F * moment;
			assertEquals(rightLeg, (float) Math.toDegrees(game.model(game.player).rightLeg.xRot), 0.5F, "tick " + tick);
			assertEquals(-rightLeg, (float) Math.toDegrees(game.model(game.player).leftLeg.xRot), 0.5F, "tick " + tick);
		}
	}
}
