package solletro.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** The pack's action clips play on the actions the game reports (attack key, use item, packets, a block used). */
class ActionClipsTest {
	private static final Item BOW = Items.registerItem("bow", new BowItem(new Item.Properties()));
	/** A block that reacts to a click, as a lever does. */
	private static final Block LEVER = Blocks.register("lever", new Block(BlockBehaviour.Properties.of()) {
		@Override
		public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
			// Returning SUCCESS makes the click count as a block interaction, which is what the
			// gesture clip answers.
			return InteractionResult.SUCCESS;
		}
	});

	@Test
	void actionsPlayThePacksClips(@TempDir Path dir) throws Exception {
		// The guide was seen: on a fresh game directory it would open after 40 ticks and take the input.
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/action_moves")));
		// F5 changes the camera to third person so the player model is rendered and posed.
		game.press(GLFW.GLFW_KEY_F5);
		game.play(5);

		// The attack key: jab.
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
		game.play(5);
		assertEquals(-80.0F, deg(game.model(game.player).rightArm.xRot), 1.0F);
		// 25 more ticks let the jab end, so the next check starts from rest.
		game.play(25);

		// A bow held on the use key: the draw follows the use ticks (10 for the whole clip: half of it after 5), then the release.
		game.player.getAbilities().instabuild = true;
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BOW));
		// Ticks for the new held item to show before the use key goes down.
		game.play(5);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
		game.play(5);
		// -45 is half of the full draw of -90 checked below.
		assertEquals(-45.0F, deg(game.model(game.player).rightArm.xRot), 1.0F);
		game.play(7);
		// 5 + 7 = 12 use ticks, past the clip's 10: the draw is held at its end.
		assertEquals(-90.0F, deg(game.model(game.player).rightArm.xRot), 1.0F);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
		game.play(5);
		// The release clip turns the arm about y, not x.
		assertEquals(40.0F, deg(game.model(game.player).rightArm.yRot), 1.0F);
		game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		game.play(25);

		// A shield in the off hand is hit (entity event 29): the right-arm clip plays on the shield's arm.
		game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
		game.play(5);
		game.player.connection.handleEntityEvent(new ClientboundEntityEventPacket(game.player, (byte) 29));
		game.play(5);
		assertEquals(-50.0F, deg(game.model(game.player).leftArm.xRot), 1.0F);
		// The clip is moved to the shield's arm, not played on both: the right arm stays at rest.
		assertEquals(0.0F, deg(game.model(game.player).rightArm.xRot), 1.0F);
		game.play(25);

		// Hurt by something in front of the player (facing +z): thrown backward.
		game.player.connection.handleDamageEvent(
			new ClientboundDamageEventPacket(game.player.getId(), 0, Optional.of(new Vec3(0.5, 64.0, 4.0))));
		game.play(5);
		assertEquals(25.0F, deg(game.model(game.player).head.xRot), 1.0F);
		game.play(25);

		// The use key with the crosshair on a lever: the interaction gesture.
		BlockPos lever = new BlockPos(0, 64, 1);
		game.level.setBlockAndUpdate(lever, LEVER.defaultBlockState());
		// Set by hand so the use key aims at the lever without moving the camera. The point lies
		// on the lever block's north face at z 1.
		game.minecraft.hitResult = new BlockHitResult(new Vec3(0.5, 64.5, 1.0), Direction.NORTH, lever, false);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
		game.play(5);
		assertEquals(-35.0F, deg(game.model(game.player).rightArm.xRot), 1.0F);
	}

	private static float deg(float radians) {
		return (float) Math.toDegrees(radians);
	}
}
