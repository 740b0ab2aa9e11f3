package solletro.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class FreeCameraTest {
	@Test
	void turningTheMouseMovesTheFreeCameraAroundThePlayer(@TempDir Path gameDir) throws InterruptedException {
		Game game = Game.start(gameDir, List.of());
		game.play(10);
		game.press(GLFW.GLFW_KEY_V);
		// The shoulder camera eases out from the head over real time.
		for (int frame = 0; frame < 200 && ShoulderCameraController.isActivationTransitionRunning(); frame++) {
			Thread.sleep(20);
			game.frame(1.0F);
		}
		// B is pressed only after the entrance has finished.
		game.press(GLFW.GLFW_KEY_B);
		game.frame(1.0F);
		Vec3 before = game.minecraft.gameRenderer.getMainCamera().getPosition();
		float playerYaw = game.player.getYRot();

		// 200 window pixels to the right turn the camera 30 degrees (0.15 degrees a pixel).
		game.mouseTo(200.0 / game.minecraft.getWindow().getGuiScale(), 0.0);
		game.frame(1.0F);
		Vec3 after = game.minecraft.gameRenderer.getMainCamera().getPosition();

		// The mouse turns the camera only: the player's own yaw has to stay as it was.
		assertEquals(playerYaw, game.player.getYRot());
		// The camera's offsets still ease a little over real time.
		assertEquals(30.0F, Mth.wrapDegrees(yawAround(game, after) - yawAround(game, before)), 0.1F);
		assertEquals(distance(game, before), distance(game, after), 0.01);
		assertEquals(before.y, after.y, 0.01);
		assertTrue(distance(game, before) > 0.5, "the camera is away from the player");
	}

	/** The camera's direction from the player, as a yaw (0 toward +z, 90 toward -x). */
	private static float yawAround(Game game, Vec3 camera) {
		// atan2(-dx, dz): a camera straight out along +z gives 0 and one along -x gives 90.
		return (float) Math.toDegrees(Math.atan2(-(camera.x - game.player.getX()), camera.z - game.player.getZ()));
	}

	private static double distance(Game game, Vec3 camera) {
		// Only the horizontal distance is measured; the height is checked on its own.
		return Math.hypot(camera.x - game.player.getX(), camera.z - game.player.getZ());
	}
}
