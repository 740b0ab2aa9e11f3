package solletro.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/**
 * Checks that V moves the camera to the shoulder offsets read from camera.json, and that a second
 * V brings back first person at the eyes. paced and assertNear are also used by the other camera
 * tests.
 */
class ShoulderCameraTest {
	@Test
	void vPutsTheCameraOverTheShoulderOfTheSettingsAndVAgainBringsBackTheFirstPersonView(@TempDir Path dir)
		throws Exception {
		Path config = Files.createDirectories(dir.resolve("config/punchy_moves"));
		// The file is written before the game starts: 0.8 to the right, 0.3 up and 3.0 back.
		Files.writeString(config.resolve("camera.json"), "{\"horizontal\": 0.8, \"vertical\": 0.3, \"depth\": 3.0}");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base")));
		game.player.setYRot(30.0F);
		// Copies the current rotation into the previous one, so frames do not blend from yaw 0 to
		// yaw 30.
		game.player.setOldPosAndRot();
		game.play(1);
		game.press(GLFW.GLFW_KEY_V);
		paced(game, 25);

		// Facing 30 degrees (level view): look (-sin, 0, cos), the right hand side (-cos, 0, -sin).
		double yaw = Math.toRadians(30.0);
		Vec3 look = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
		Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
		Vec3 eye = game.player.position().add(0.0, game.player.getEyeHeight(), 0.0);
		// With sin 0.5 and cos 0.866, right × 0.8 is (-0.693, 0, -0.4) and look × 3 is (-1.5, 0,
		// 2.598), which puts the camera at eye + (0.807, 0.3, -2.998).
		assertNear(eye.add(right.scale(0.8)).add(0.0, 0.3, 0.0).subtract(look.scale(3.0)), camera(game));

		game.press(GLFW.GLFW_KEY_V);
		paced(game, 20);
		assertEquals(CameraType.FIRST_PERSON, game.minecraft.options.getCameraType());
		assertNear(eye, camera(game));
	}

	private static Vec3 camera(Game game) {
		return game.minecraft.gameRenderer.getMainCamera().getPosition();
	}

	static void assertNear(Vec3 expected, Vec3 actual) {
		// The tolerance is 0.001 blocks of straight-line distance, and the message is built only
		// when the check fails.
		assertEquals(0.0, expected.distanceTo(actual), 1.0e-3, () -> "expected " + expected + " but was " + actual);
	}

	/** Ticks and frames at the game's pace: the camera's transitions run on the clock. */
	static void paced(Game game, int frames) throws InterruptedException {
		// One tick, one full frame and a 50 ms sleep per step keep 20 steps to a second, so 25
		// steps give the transitions about 1.25 s.
		for (int i = 0; i < frames; i++) {
			game.tick();
			game.frame(1.0F);
			Thread.sleep(50);
		}
	}
}
