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

/** A rower's arms follow the paddles of the boat, hands on the handles, each boat with its own paddle phase. */
class BoatRowingTest {
	/** A boat paddle turns π/8 a tick: one stroke every 16 ticks. */
	private static final int STROKE = 16;
	/** How far the rowing pose stretches an arm toward a handle out of its reach. */
	private static final float MAX_STRETCH = 1.05F;

	@Test
	void armsFollowTheirPaddleRowedWithTheKeysInEachBoatsOwnPhase(@TempDir Path dir) throws Exception {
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
				// The model is shared and reposed for each rower, so the values are copied at draw
				// time: 0 to 2 are the left arm's x, y and z rotation, 3 to 5 the right arm's, 6
				// and 7 the left and right y scale.
				drawn.put(player, new float[] {model.leftArm.xRot, model.leftArm.yRot, model.leftArm.zRot,
					model.rightArm.xRot, model.rightArm.yRot, model.rightArm.zRot, model.leftArm.yScale, model.rightArm.yScale});
			}
		});

		// The player steers right (D): from the next tick its boat rows the left paddle. The other rower's boat rows
		// its left paddle too (as the server tells), 4 ticks later.
		game.keyDown(GLFW.GLFW_KEY_D);
		// D acts from the next tick, so after these 5 ticks the first paddle has run 4 ticks; the
		// second starts now, 4 ticks behind.
		game.play(5);
		second.setPaddleState(true, false);
		// Both boats row for 30 ticks before any frame is kept.
		game.play(30);
		List<float[]> firstArms = new ArrayList<>();
		List<float[]> secondArms = new ArrayList<>();
		// Two strokes, 32 frames: the second stroke is checked against the first.
		for (int tick = 0; tick < 2 * STROKE; tick++) {
			game.play(1);
			firstArms.add(drawn.get(game.player));
			secondArms.add(drawn.get(rower));
		}

		// -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float and would
		// wrongly floor the maximum.
		float[] lowest = {Float.MAX_VALUE, Float.MAX_VALUE}, highest = {-Float.MAX_VALUE, -Float.MAX_VALUE};
		int stretched = 0;
		for (int tick = 0; tick < 2 * STROKE; tick++) {
			float[] arms = firstArms.get(tick);
			for (int side = 0; side < 2; side++) {
				// arms[3 * side] is the x rotation: index 0 for the left arm, 3 for the right.
				lowest[side] = Math.min(lowest[side], arms[3 * side]);
				highest[side] = Math.max(highest[side], arms[3 * side]);
				// Each frame counts both arms, so at most 2 of the 64 arm samples may reach the
				// limit.
				if (arms[6 + side] >= MAX_STRETCH) stretched++;
			}
			// Both arms go round with the paddles, stroke after stroke.
			if (tick >= STROKE) assertArms(firstArms.get(tick - STROKE), arms, 0, 6, "stroke, tick " + tick);
			// The second boat's paddle runs 4 ticks behind the first's.
			if (tick >= 4) assertArms(firstArms.get(tick - 4), secondArms.get(tick), 0, 6, "second boat, tick " + tick);
		}
		// The swing of each arm about x over the two strokes, in degrees.
		float left = (float) Math.toDegrees(highest[0] - lowest[0]), right = (float) Math.toDegrees(highest[1] - lowest[1]);
		assertTrue(left > 10.0F, "the left arm swings with the paddle");
		// The right paddle rests: its arm only follows the body's lean.
		assertTrue(right < left / 2.0F, "the right arm rests: " + right + " against " + left);
		// The hands hold the handles: an arm is stretched to its limit (the handle out of reach) at most at the far end
		// of a stroke.
		assertTrue(stretched <= 2, stretched + " arm frames short of the handle");
	}

	private static Boat boat(Game game, double x) {
		Boat boat = new Boat(EntityType.BOAT, game.level);
		boat.setPos(x, 64.0, 0.5);
		game.level.addEntity(boat);
		return boat;
	}

	private static void assertArms(float[] expected, float[] actual, int from, int to, String message) {
		for (int i = from; i < to; i++) {
			// Angles are compared in degrees to within half a degree.
			assertEquals(Math.toDegrees(expected[i]), Math.toDegrees(actual[i]), 0.5, message);
		}
	}
}
