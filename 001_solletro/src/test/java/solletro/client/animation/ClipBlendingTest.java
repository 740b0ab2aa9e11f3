package solletro.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** How clips are sampled and layered into the model, seen on the local player in third person. */
class ClipBlendingTest {
	private static Game start(Path dir, String... packs) throws IOException {
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen\n");
		List<Path> folders = new ArrayList<>();
		// Packs resolve under the test resources folder in the order given.
		for (String pack : packs) folders.add(Path.of("src/test/resources/packs", pack));
		Game game = Game.start(dir, folders);
		game.press(GLFW.GLFW_KEY_F5);
		return game;
	}

	private static float deg(float radians) {
		return (float) Math.toDegrees(radians);
	}

	@Test
	void framesBetweenTicksFollowTheLoopAcrossItsSeam(@TempDir Path dir) throws IOException {
		Game game = start(dir, "base");
		// base's idle: left arm x 0 -> 20 -> 0 over 40 ticks, straight lines between its keyframes. A frame half way
		// through a tick shows the middle of the tick's two poses, also where the loop starts over (1 -> 0, not 19.5).
		game.play(1);
		float last = deg(game.model(game.player).leftArm.xRot);
		// 45 ticks pass the 40-tick loop seam once.
		for (int tick = 0; tick < 45; tick++) {
			game.tick();
			// Partial tick 0.5 is the middle of the tick, and 1.0 its end.
			game.frame(0.5F);
			float half = deg(game.model(game.player).leftArm.xRot);
			game.frame(1.0F);
			float whole = deg(game.model(game.player).leftArm.xRot);
			// Compared with the last whole-tick pose: at the seam 1 and 0 must give 0.5.
			assertEquals((last + whole) / 2.0F, half, 0.01F, "from " + last + " to " + whole);
			last = whole;
		}
	}

	@Test
	void waistOverlaysAndStateCrossfade(@TempDir Path dir) throws IOException {
		Game game = start(dir, "base", "body_blend");
		game.play(5);
		// bend turns only the waist 30 degrees about x: body, head and arms turn with it about the waist pivot,
		// 12 px below the neck; the arms hang from shoulders 10 px above the waist and 5 px to the side.
		PlayerModel<AbstractClientPlayer> model = game.model(game.player);
		float angle = (float) Math.toRadians(30.0F), cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
		assertEquals(30.0F, deg(model.body.xRot), 0.01F);
		// Turned about the waist 12 px below its pivot, the body rises to 12 - 12 cos 30, about
		// 1.61.
		assertEquals(12.0F - 12.0F * cos, model.body.y, 0.001F);
		// -12 sin 30 = -6 on z.
		assertEquals(-12.0F * sin, model.body.z, 0.001F);
		assertEquals(30.0F, deg(model.head.xRot), 0.01F);
		assertEquals(-12.0F * sin, model.head.z, 0.001F);
		for (var arm : List.of(model.rightArm, model.leftArm)) {
			assertEquals(30.0F, deg(arm.xRot), 0.01F);
			// Shoulders sit 10 px above the waist: 12 - 10 cos 30, about 3.34.
			assertEquals(12.0F - 10.0F * cos, arm.y, 0.001F);
			assertEquals(-10.0F * sin, arm.z, 0.001F);
		}
		// The legs hang from the waist and stay as they were: y 12, no turn.
		assertEquals(12.0F, model.rightLeg.y, 0.001F);
		assertEquals(0.0F, deg(model.rightLeg.xRot), 0.01F);

		// Walking: stride holds the legs at x 20 / -20; kick adds 5 to the right leg only, plant replaces the left
		// leg with -12; each overlay's other leg track (z 40, z -40) is outside its bones.
		game.keyDown(GLFW.GLFW_KEY_W);
		game.play(30);
		// stride's 20 plus kick's 5.
		assertEquals(25.0F, deg(model.rightLeg.xRot), 0.05F);
		// plant replaces stride's -20 with -12 rather than adding to it.
		assertEquals(-12.0F, deg(model.leftLeg.xRot), 0.05F);
		assertEquals(0.0F, deg(model.rightLeg.zRot), 0.01F);
		assertEquals(0.0F, deg(model.leftLeg.zRot), 0.01F);
		game.keyUp(GLFW.GLFW_KEY_W);

		// A 12-block drop: the fall (left leg z -35) fades in over the pack's 1 / 2.0 s = 10 ticks, not at once.
		game.player.setPos(0.5, 76.0, 0.5);
		game.player.setDeltaMovement(Vec3.ZERO);
		game.player.setOnGround(false);
		float previous = 0.0F;
		for (int tick = 1; tick <= 12; tick++) {
			game.play(1);
			float leg = deg(model.leftLeg.zRot);
			// Before tick 10 each tick moves strictly toward -35 without reaching it. From tick 10
			// the fade is done.
			if (tick < 10) assertTrue(leg < previous && leg > -35.0F + 0.1F, "tick " + tick + ": " + leg);
			else assertEquals(-35.0F, leg, 0.01F, "tick " + tick);
			previous = leg;
		}
	}
}
