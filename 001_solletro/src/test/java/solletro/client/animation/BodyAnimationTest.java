package solletro.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/**
 * Every player's body is posed each frame from the pack. body_states binds one still clip per movement state, each on
 * its own bone and angle (see its states.json); walking is the start module's test.
 */
class BodyAnimationTest {
	/**
	 * noCollission lets the player stand inside the block, which the climb test needs.
	 */
	private static final Block LADDER = Blocks.register("ladder", new Block(BlockBehaviour.Properties.of().noCollission()));

	static {
		// Climbing is decided by the CLIMBABLE tag, so the new block is bound to it by hand.
		BuiltInRegistries.BLOCK.getHolder(ResourceLocation.withDefaultNamespace("ladder")).orElseThrow()
			.bindTags(List.of(BlockTags.CLIMBABLE));
	}

	private static Game start(Path dir) throws IOException {
		// A returning player: the welcome guide is not opened over the test.
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen\n");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"),
			Path.of("src/test/resources/packs/body_states")));
		// F5 changes the camera to third person so the local player's model is posed and drawn.
		game.press(GLFW.GLFW_KEY_F5);
		return game;
	}

	private static PlayerModel<AbstractClientPlayer> model(Game game) {
		return game.model(game.player);
	}

	private static float deg(float radians) {
		return (float) Math.toDegrees(radians);
	}

	private static void place(Game game, double y) {
		game.player.setPos(0.5, y, 0.5);
		// Zeroing motion keeps the speed of the previous state from carrying into the next.
		game.player.setDeltaMovement(Vec3.ZERO);
		// Only y 64, the floor the tests stand on, counts as ground. Any other height starts a
		// fall.
		game.player.setOnGround(y == 64.0);
	}

	private static void fill(Game game, int top, BlockState state) {
		// A 5 x 5 column around the player, from y 64 up to top inclusive.
		for (int x = -2; x <= 2; x++)
			for (int z = -2; z <= 2; z++)
				for (int y = 64; y <= top; y++) game.level.setBlockAndUpdate(new BlockPos(x, y, z), state);
	}

	@Test
	void groundStatesAndTurningInPlace(@TempDir Path dir) throws IOException {
		Game game = start(dir);
		// A layer after the renderer's own keeps the pose the local player's layers are drawn with.
		Matrix4f[] pose = new Matrix4f[1];
		PlayerRenderer renderer = (PlayerRenderer) game.minecraft.getEntityRenderDispatcher().getRenderer(game.player);
		renderer.addLayer(new RenderLayer<>(renderer) {
			@Override
			public void render(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player,
					float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
				// Kept only for the local player: other players rendered in the same frame would
				// overwrite it.
				if (player == game.player) pose[0] = new Matrix4f(stack.last().pose());
			}
		});
		// Idle (base pack): over its 2 s loop the left arm goes x 0 -> 20 -> 0.
		float low = Float.MAX_VALUE, high = -Float.MAX_VALUE;
		// 40 ticks at 20 a second cover the whole 2 s idle loop, so low and high are its ends.
		for (int tick = 0; tick < 40; tick++) {
			game.play(1);
			low = Math.min(low, deg(model(game).leftArm.xRot));
			high = Math.max(high, deg(model(game).leftArm.xRot));
		}
		assertEquals(0.0F, low, 0.01F);
		assertEquals(20.0F, high, 0.01F);

		// Sprint: run holds right arm z 40.
		game.keyDown(GLFW.GLFW_KEY_W);
		game.keyDown(GLFW.GLFW_KEY_LEFT_CONTROL);
		game.play(30);
		assertEquals(40.0F, deg(model(game).rightArm.zRot), 0.1F);
		game.keyUp(GLFW.GLFW_KEY_W);
		game.keyUp(GLFW.GLFW_KEY_LEFT_CONTROL);
		// Sprinting moved the player; place resets position, motion and ground before the jump.
		place(game, 64.0);
		game.play(20);

		// Jump: hop holds left arm z -50 in the air; the landing clip puts right leg z 25.
		game.keyDown(GLFW.GLFW_KEY_SPACE);
		game.play(1);
		game.keyUp(GLFW.GLFW_KEY_SPACE);
		int airborne = 0;
		for (game.play(1); !game.player.onGround(); game.play(1)) {
			// The first two air ticks go unchecked while the state changes over.
			if (++airborne > 2) assertEquals(-50.0F, deg(model(game).leftArm.zRot), 0.1F, "air tick " + airborne);
		}
		// More than 6 air ticks means the hold was checked on at least four of them.
		assertTrue(airborne > 6, "airborne ticks " + airborne);
		float landing = 0.0F;
		// The landing peak is taken over 12 ticks, not at a fixed tick.
		for (int tick = 0; tick < 12; tick++) {
			game.play(1);
			landing = Math.max(landing, deg(model(game).rightLeg.zRot));
		}
		assertEquals(25.0F, landing, 0.1F);
		game.play(10);

		// Crouch: body x 28.
		game.keyDown(GLFW.GLFW_KEY_LEFT_SHIFT);
		game.play(5);
		assertEquals(28.0F, deg(model(game).body.xRot), 0.01F);
		game.keyUp(GLFW.GLFW_KEY_LEFT_SHIFT);
		game.play(10);

		// Turn in place: the look turns 40 degrees (the host body does not follow under 50); after 0.5 s of still
		// look the turn clip plays, its legs weighted by 40 / 45 reference degrees, and the body comes to the look.
		game.player.setYRot(40.0F);
		game.play(5);
		// Head yaw is measured against the body: 40 while the body stays put.
		assertEquals(40.0F, deg(model(game).head.yRot), 0.1F);
		float step = 0.0F;
		// 35 ticks cover the 0.5 s wait of still look and the turn clip. The largest leg angle is
		// kept.
		for (int tick = 0; tick < 35; tick++) {
			game.play(1);
			step = Math.max(step, deg(model(game).rightLeg.zRot));
		}
		// The clip's leg peak of 20 scaled by 40 / 45: about 17.8.
		assertEquals(20.0F * 40.0F / 45.0F, step, 0.05F);
		// The body has reached the look, so the head's yaw against it is back to 0.
		assertEquals(0.0F, deg(model(game).head.yRot), 0.1F);
		assertEquals(0.0F, deg(model(game).rightLeg.zRot), 0.01F);
		// The body is drawn turned to the look: the pose handed to the model's layers is turned 180 - 40 about y.
		Matrix3f drawn = new Matrix3f(pose[0]).scale(1.0F / 0.9375F);
		// Expected: a yaw of 180 - 40 about y, then the renderer's flip of x and y.
		Matrix3f turned = new Matrix3f().rotateY((float) Math.toRadians(180.0F - 40.0F)).scale(-1.0F, -1.0F, 1.0F);
		assertTrue(turned.equals(drawn, 1.0E-4F), "drawn\n" + drawn);
	}

	@Test
	void fallPoseIsHeldUntilTheLanding(@TempDir Path dir) throws IOException {
		Game game = start(dir);
		game.play(5);
		// A 7-block drop (more than falling's 5): fall holds left leg z -35 all the way down.
		place(game, 71.0);
		int airborne = 0;
		for (game.play(1); !game.player.onGround(); game.play(1)) {
			if (++airborne > 1) assertEquals(-35.0F, deg(model(game).leftLeg.zRot), 0.1F,
				"air tick " + airborne + " at y " + game.player.getY());
		}
		// More than 10 air ticks, so the hold was checked all the way down.
		assertTrue(airborne > 10, "airborne ticks " + airborne);
	}

	@Test
	void climbingGlidingRidingDivingSwimmingAndOtherPlayers(@TempDir Path dir) throws IOException {
		Game game = start(dir);
		game.play(5);
		// A ladder at the feet: climb holds right arm x -120.
		game.level.setBlockAndUpdate(new BlockPos(0, 64, 0), LADDER.defaultBlockState());
		game.play(8);
		assertEquals(-120.0F, deg(model(game).rightArm.xRot), 0.1F);
		// Removing the ladder ends the climb before the next state.
		game.level.setBlockAndUpdate(new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState());
		game.play(10);

		// Elytra flight: glide holds left leg x 15.
		game.player.startFallFlying();
		// No elytra is worn. The glide state comes from the fall-flying flag alone.
		game.play(8);
		assertEquals(15.0F, deg(model(game).leftLeg.xRot), 0.1F);
		game.player.stopFallFlying();
		game.play(10);

		// Riding a pig (the pack's passenger rule): ride holds right arm z 33.
		Pig pig = new Pig(EntityType.PIG, game.level);
		pig.setPos(0.5, 64.0, 0.5);
		game.level.addEntity(pig);
		// The pig stands on the player's own spot, and the ride starts directly, not by a click.
		game.player.startRiding(pig);
		game.play(8);
		assertEquals(33.0F, deg(model(game).rightArm.zRot), 0.1F);
		game.player.stopRiding();
		place(game, 64.0);
		game.play(10);

		// Dropping 6.5 blocks into water: the dive clip holds head z 15 above the surface.
		fill(game, 64, Blocks.WATER.defaultBlockState());
		// Water fills to 64, so its top is at 65 and the feet start 6.5 blocks above it.
		place(game, 71.5);
		game.play(3);
		int above = 0;
		// Checked on every tick the feet stay above the surface at 65.
		for (; game.player.getY() > 65.0; game.play(1), above++)
			assertEquals(15.0F, deg(model(game).head.zRot), 0.1F, "y " + game.player.getY());
		assertTrue(above > 6, "ticks above the water " + above);

		// Deep water over the head: swim holds left arm z -70.
		fill(game, 66, Blocks.WATER.defaultBlockState());
		// Water now reaches 66, over the head of a player standing at 64, so the state is
		// swimming, not diving.
		game.play(20);
		assertEquals(-70.0F, deg(model(game).leftArm.zRot), 0.1F);

		// Another player (slim, so drawn with its own model) crouching nearby is posed from the pack too.
		RemotePlayer other = new RemotePlayer(game.level);
		// The slim skin puts this player on the slim model, so a second model is checked.
		other.setSkin(new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null,
			null, null, PlayerSkin.Model.SLIM, true));
		other.setPos(5.5, 64.0, 5.5);
		other.setOnGround(true);
		game.level.addEntity(other);
		other.setShiftKeyDown(true);
		game.play(5);
		// The same body x 28 as the local player's crouch.
		assertEquals(28.0F, deg(game.model(other).body.xRot), 0.01F);
	}
}
