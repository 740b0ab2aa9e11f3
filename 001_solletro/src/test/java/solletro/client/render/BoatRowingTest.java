package solletro.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** Job 11: a rower's arms follow the paddles of the boat, each boat with its own paddle phase. */
class BoatRowingTest {
	/** A boat paddle turns π/8 a tick: one stroke every 16 ticks. */
	private static final int STROKE = 16;

	@Test
	void armsFollowTheirPaddleInEachBoatsOwnPhase(@TempDir Path dir) throws Exception {
		// The guide was seen: on a fresh game directory it would open after 40 ticks and take the input.
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base")));
		game.press(GLFW.GLFW_KEY_F5);
		Boat first = boat(game, 0.5);
		Boat second = boat(game, 4.5);
		game.player.startRiding(first);
		RemotePlayer rower = new RemotePlayer(game.level);
		game.level.addEntity(rower);
		rower.startRiding(second);
		// Both rowers share the renderer's model: note each one's arms as it is drawn.
		Map<AbstractClientPlayer, float[]> drawn = new HashMap<>();
		PlayerRenderer renderer = (PlayerRenderer) game.minecraft.getEntityRenderDispatcher().getRenderer(game.player);
		renderer.addLayer(new RenderLayer<>(renderer) {
			@Override
			public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing,
					float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
				PlayerModel<AbstractClientPlayer> model = getParentModel();
				drawn.put(player, new float[] {model.leftArm.xRot, model.leftArm.yRot, model.leftArm.zRot,
					model.rightArm.xRot, model.rightArm.yRot, model.rightArm.zRot});
			}
		});

		// The left paddles row (as a boat steered right does); the second boat starts 4 ticks later.
		first.setPaddleState(true, false);
		game.play(4);
		second.setPaddleState(true, false);
		game.play(30);
		List<float[]> firstArms = new ArrayList<>();
		List<float[]> secondArms = new ArrayList<>();
		for (int tick = 0; tick < 2 * STROKE; tick++) {
			game.play(1);
			firstArms.add(drawn.get(game.player));
			secondArms.add(drawn.get(rower));
		}

		float lowest = Float.MAX_VALUE, highest = -Float.MAX_VALUE;
		for (int tick = 0; tick < 2 * STROKE; tick++) {
			float[] arms = firstArms.get(tick);
			lowest = Math.min(lowest, arms[0]);
			highest = Math.max(highest, arms[0]);
			// The left arm goes round with its paddle, stroke after stroke; the right arm rests.
			if (tick >= STROKE) assertArms(firstArms.get(tick - STROKE), arms, 0, 3, "stroke, tick " + tick);
			assertArms(firstArms.get(0), arms, 3, 6, "right arm, tick " + tick);
			// The second boat's paddle runs 4 ticks behind the first's.
			if (tick >= 4) assertArms(firstArms.get(tick - 4), secondArms.get(tick), 0, 6, "second boat, tick " + tick);
		}
		assertTrue(Math.toDegrees(highest - lowest) > 10.0, "the left arm swings with the paddle");
	}

	private static Boat boat(Game game, double x) {
		Boat boat = new Boat(EntityType.BOAT, game.level);
		boat.setPos(x, 64.0, 0.5);
		game.level.addEntity(boat);
		return boat;
	}

	private static void assertArms(float[] expected, float[] actual, int from, int to, String message) {
		for (int i = from; i < to; i++) {
			assertEquals(Math.toDegrees(expected[i]), Math.toDegrees(actual[i]), 0.5, message);
		}
	}
}
