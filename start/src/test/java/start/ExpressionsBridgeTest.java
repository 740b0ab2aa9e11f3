package start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import solletro.client.StudioPreview;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.face.FaceExpression;
import solletro.client.face.FaceLibrary;
import solletro.client.face.FaceObserver;
import solletro.client.face.FaceStates;
import solletro.client.face.api.FaceHost;
import solletro.client.face.api.FacePose;
import solletro.client.face.api.FacePoses;
import solletro.client.face.api.FaceSignals;
import solletro.client.face.api.Faces;
import standin.Game;

/** What Punchy Expressions receives from Punchy Moves once both have started. */
class ExpressionsBridgeTest {
	@Test
	void theFaceModGetsTheMovesOfEveryPlayer(@TempDir Path dir) throws Exception {
		Path config = Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(config.resolve("tutorial_seen_v1"), "");
		// A shoulder camera straight behind the eyes, 3 blocks back unless a wall is nearer.
		Files.writeString(config.resolve("camera.json"), "{\"horizontal\": 0, \"vertical\": 0, \"depth\": 3, \"proximityCamera\": false}");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/bridge")));
		// The host Punchy Moves registered at start; it must also pose players.
		FaceHost host = Faces.host();
		assertInstanceOf(FacePoses.class, host);
		// A second player, so each answer can be checked per player.
		RemotePlayer other = new RemotePlayer(game.level);
		other.setPos(3.5, 64, 3.5);
		game.level.addEntity(other);
		// F5 leaves first person, so the own player is rendered.
		game.press(GLFW.GLFW_KEY_F5);
		game.play(3);

		// Face bones: the pack's idle holds face_cheeks at (0, 0.5), for every player.
		assertArrayEquals(new float[] {0.0F, 0.5F}, host.faceBones(game.player).get("face_cheeks"), 1e-5F);
		assertArrayEquals(new float[] {0.0F, 0.5F}, host.faceBones(other).get("face_cheeks"), 1e-5F);

		// Signals: a hit from behind is the hurt moment of this tick.
		game.player.connection.handleDamageEvent(
			new ClientboundDamageEventPacket(game.player.getId(), 0, Optional.of(new Vec3(0.5, 64, -3))));
		game.play(1);
		FaceSignals signals = host.signals(game.player);
		// The hurt is stamped with the current tick, so the signals are fresh now.
		assertTrue(signals.fresh(game.player.tickCount));
		assertEquals(game.player.tickCount, signals.hurt());
		assertFalse(signals.hurtFromFront());

		// Emote face: the grin emote (key h, one second) names the face pack's wry look while it plays, for its player
		// only, and the face shows that look (a blush of 0.9).
		game.press(GLFW.GLFW_KEY_H);
		game.play(1);
		assertEquals("wry", host.emoteFace(game.player));
		assertNull(host.emoteFace(other));
		// 13 ticks into the 20-tick emote, the face shows the look's blush, within 0.02.
		game.play(12);
		PlayerModel<AbstractClientPlayer> grinning = game.model(game.player);
		FacePose grin = FaceStates.pose(game.player, grinning, 1.0F);
		assertEquals(0.9F, FaceObserver.frame(grin, game.player, grinning).blush(), 0.02F);
		// 1 + 12 + 13 = 26 ticks, past the 20 ticks of a one-second emote, so it names no face any
		// more.
		game.play(13);
		assertNull(host.emoteFace(game.player));

		// The pose is the player's own state for the rendered model.
		game.keyDown(GLFW.GLFW_KEY_LEFT_SHIFT);
		// Setting both the current and the previous body rotation gives 45 at any partial tick.
		other.yBodyRot = other.yBodyRotO = 45.0F;
		game.play(1);
		PlayerModel<AbstractClientPlayer> model = game.model(game.player);
		FacePose pose = FaceStates.pose(game.player, model, 1.0F);
		assertNotNull(pose);
		assertEquals(game.player.getId(), pose.id());
		assertEquals(game.player.yBodyRot, pose.bodyRot(), 1e-4F);
		assertTrue(pose.isCrouching());
		assertEquals(game.player.getSkin().texture(), pose.skinTexture());
		// The other player's pose is taken with the own player's model: the pose follows the
		// player, not the model.
		FacePose otherPose = FaceStates.pose(other, model, 1.0F);
		assertEquals(other.getId(), otherPose.id());
		assertEquals(45.0F, otherPose.bodyRot(), 1e-4F);
		assertFalse(otherPose.isCrouching());
		game.keyUp(GLFW.GLFW_KEY_LEFT_SHIFT);

		// The studio's faces reach the face library until the preview is hidden.
		assertNull(StudioPreview.faces("{}", "{\"studio_look\": {\"cheeks\": 0.9}}"));
		assertEquals(0.9F, FaceLibrary.look("studio_look").part(FaceExpression.SMILE), 1e-5F);
		StudioPreview.hide();
		assertNull(FaceLibrary.look("studio_look"));

		// Avatar alpha: a wall 1.2 blocks behind the eyes pulls the camera close: the own avatar fades, others do not.
		for (int x = -3; x <= 3; x++)
			for (int y = 64; y <= 67; y++) game.level.setBlockAndUpdate(new BlockPos(x, y, -2), Game.STONE.defaultBlockState());
		game.player.setPos(0.5, 64, 0.2);
		// V switches the shoulder camera on.
		game.press(GLFW.GLFW_KEY_V);
		// 40 ticks 50 ms apart: about 2 seconds of real time for the ease.
		for (int tick = 0; tick < 40; tick++) {
			// The shoulder camera eases in over real time.
			game.tick();
			game.frame(1.0F);
			Thread.sleep(50L);
		}
		float alpha = host.avatarAlpha(game.player);
		assertTrue(alpha < 0.95F, "alpha " + alpha);
		// The host passes on the camera's value unchanged.
		assertEquals(ShoulderCameraController.localAvatarAlpha(), alpha);
		assertEquals(1.0F, host.avatarAlpha(other));
	}
}
