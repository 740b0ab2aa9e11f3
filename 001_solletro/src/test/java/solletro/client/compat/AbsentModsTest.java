package solletro.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import solletro.client.PlayerAnimationEngine;
import standin.Game;

/**
 * None of the other mods is here (Better Combat, Spell Engine, PlayerAnimator, Emotecraft, ParCool, Fantastic Wings,
 * Touch'n'Motion, Not Enough Animations, Spatial GUI): every frame still asks each bridge, and the pack keeps the body.
 */
class AbsentModsTest {
	@Test
	void absentModsLeaveThePackAnimatingQuietly(@TempDir Path dir) throws Exception {
		// The settings ask for Better Combat's attacks from the pack, and the pack has them (compat_combat).
		Path config = Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(config.resolve("better_combat.json"), "{\"mode\": \"on\"}");
		// The marker file only has to exist; it is empty, and the end of the test expects no
		// screen open.
		Files.writeString(config.resolve("tutorial_seen_v1"), "");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard error is captured before the game starts, so warnings logged while loading
		// count too; the finally block puts it back even if an assertion fails.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		Game game;
		// strike starts at 0, so only a negative arm angle can lower it.
		float strike = 0.0F;
		try {
			game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/compat_combat")));
			game.press(GLFW.GLFW_KEY_F5);
			game.play(2);
			game.keyDown(GLFW.GLFW_KEY_W);
			// The walk clip (right_leg x 0 -> 30 at 0.5 s -> 0, left_leg mirrored) at one cycle a second.
			for (int tick = 1; tick <= 40; tick++) {
				game.tick();
				game.frame(1.0F);
				// Only the second second of walking is checked.
				if (tick < 20) continue;
				// For example, tick 25 gives moment 1.25 % 1 = 0.25, so the right leg is 60 x 0.25
				// = 15 degrees; tick 30 gives 0.5 and 30 degrees.
				float moment = tick * 0.05F % 1.0F;
				float rightLeg = 60.0F * Math.min(moment, 1.0F - moment);
				assertEquals(rightLeg, (float) Math.toDegrees(game.model(game.player).rightLeg.xRot), 0.5F, "tick " + tick);
				assertEquals(-rightLeg, (float) Math.toDegrees(game.model(game.player).leftLeg.xRot), 0.5F, "tick " + tick);
			}
			game.keyUp(GLFW.GLFW_KEY_W);
			game.play(10);
			// No Better Combat to yield to: the click plays the pack's attack clip (right_arm x -80).
			game.click(10, 10);
			for (int tick = 0; tick < 10; tick++) {
				game.play(1);
				// Math.min keeps the lowest angle over the ten ticks, so the swing's peak is
				// caught whichever tick it falls on.
				strike = Math.min(strike, (float) Math.toDegrees(game.model(game.player).rightArm.xRot));
			}
		} finally {
			System.setErr(err);
		}
		// The checks run after standard error is restored, so their failure messages are not
		// swallowed by the capture.
		assertEquals(-80.0F, strike, 0.5F);
		assertFalse(PlayerAnimationEngine.isExternalLocomotion(game.player));
		assertFalse(PlayerAnimationEngine.isBetterCombatOverrideEnabled());
		// Quiet: no warning screen, nothing logged by the mod.
		assertNull(game.minecraft.screen);
		List<String> noise = log.toString(StandardCharsets.UTF_8).lines()
			.filter(line -> (line.contains("WARN") || line.contains("ERROR")) && (line.contains("punchy") || line.contains("solletro")))
			.toList();
		assertTrue(noise.isEmpty(), String.join("\n", noise));
	}
}
