package solletro.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solletro.client.camera.ShoulderCameraTest.assertNear;
import static solletro.client.camera.ShoulderCameraTest.paced;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** The shoulder camera's rules, the player facing +z (its right hand side is -x) with the default settings. */
class CameraRulesTest {
	private static final Path BASE = Path.of("src/test/resources/packs/base");
	private static final Path PROFILES = Path.of("src/test/resources/packs/camera_profiles");

	@Test
	void aWallBehindStopsTheCameraShortAndTheAvatarIsLeftOutWhileTheCameraIsAtItsHead(@TempDir Path dir)
		throws Exception {
		Game game = Game.start(dir, List.of(BASE));
		// Block row z = -1 spans z -1 to 0, so its face is at z = 0 and eyes at z 0.35 are 0.35 in
		// front of it.
		game.player.setPos(0.5, 64.0, 0.35);
		// Old position and rotation are set equal to the new ones, so a partial-tick frame draws
		// the player here and not part way from the spawn point.
		game.player.setOldPosAndRot();
		// A held book with one quad: its vertices are counted whenever the avatar is drawn.
		game.minecraft.getItemRenderer().setModel(Items.BOOK,
			List.of(new BakedQuad(new int[32], -1, Direction.UP, null, false)), ItemTransforms.NO_TRANSFORMS);
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOOK));
		wall(game, -1, Game.STONE);
		shoulderOn(game);

		// The wall's face is 0.35 behind the eyes: the camera stays in front of it, at the head, and the avatar is not drawn.
		assertTrue(camera(game).z > 0.0, "camera " + camera(game));
		// The count is taken before a frame and again after it; no change means that frame drew no
		// book, so the avatar was left out.
		int drawn = bookVertices(game);
		game.frame(1.0F);
		assertEquals(drawn, bookVertices(game));

		// The wall one block further back: the camera stops short of its face (z = -1) on the way to the shoulder.
		wall(game, -1, Blocks.AIR);
		wall(game, -2, Game.STONE);
		game.frame(1.0F);
		Vec3 travel = camera(game).subtract(eye(game));
		Vec3 shoulder = new Vec3(-ShoulderCameraSettings.DEFAULT_HORIZONTAL, ShoulderCameraSettings.DEFAULT_VERTICAL,
			-ShoulderCameraSettings.DEFAULT_DEPTH);
		// Only directions are compared: a camera that stops short travels a shorter distance along
		// the same line.
		assertNear(shoulder.normalize(), travel.normalize());
		// -1 < z < -0.9 means the camera is within a tenth of a block of the face and not past it.
		assertTrue(camera(game).z > -1.0 && camera(game).z < -0.9, "camera " + camera(game));
		assertTrue(bookVertices(game) > drawn, "the avatar is drawn again");
	}

	@Test
	void thePacksProximityAndAimingCamerasTakeOverNearAWallAndWhileDrawingABow(@TempDir Path dir) throws Exception {
		Game game = Game.start(dir, List.of(BASE, PROFILES));
		Item bow = Items.registerItem("bow", new BowItem(new Item.Properties()));
		// A wall 1.2 in front of the player's box (the proximity camera's instant distance is 2).
		wall(game, 2, Game.STONE);
		shoulderOn(game);
		// 15 frames at 50 ms give the proximity camera 0.75 s to settle.
		paced(game, 15);
		// The pack's proximity camera: 0.3 to the right (-x), 0.4 up, 1.2 back.
		assertNear(eye(game).add(-0.3, 0.4, -1.2), camera(game));

		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bow));
		// The button stays down through the paced frames, so the bow is still being drawn when the
		// camera is checked.
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
		paced(game, 20);
		assertTrue(game.player.isUsingItem());
		// Its aiming camera: 0.6 to the left, 0.1 up, 1.6 back.
		assertNear(eye(game).add(0.6, 0.1, -1.6), camera(game));
	}

	@Test
	void theCrosshairPicksWhatTheShoulderViewCentresAndArmorIsTranslucent(@TempDir Path dir) throws Exception {
		Game game = Game.start(dir, List.of(BASE));
		ResourceLocation armor = ResourceLocation.withDefaultNamespace("textures/models/armor/iron_layer_1.png");
		// The two armor render types start out different; once the shoulder camera is on they are
		// one instance, which is how translucency is seen.
		assertNotSame(RenderType.entityTranslucent(armor), RenderType.armorCutoutNoCull(armor));
		// On the camera's line (x = 0.5 - 1.17, y = eyes - 0.11), off the eyes' line (x = 0.5).
		game.level.setBlockAndUpdate(new BlockPos(-1, 65, 3), Game.STONE.defaultBlockState());
		shoulderOn(game);
		assertSame(RenderType.entityTranslucent(armor), RenderType.armorCutoutNoCull(armor));
		BlockHitResult block = assertInstanceOf(BlockHitResult.class, game.minecraft.hitResult);
		assertEquals(new BlockPos(-1, 65, 3), block.getBlockPos());

		// Another player on that line, nearer than the block, is picked instead.
		RemotePlayer other = new RemotePlayer(game.level);
		// x -0.67 puts the player on the camera's line, and z 2 puts it nearer than the block at z
		// 3.
		other.setPos(-0.67, 64.0, 2.0);
		other.setOldPosAndRot();
		game.level.addEntity(other);
		// A frame is drawn so the pick is run again with the new entity in the level.
		game.frame(1.0F);
		assertSame(other, game.minecraft.crosshairPickEntity);
	}

	/** Turns the shoulder camera on with V and lets its entrance finish. */
	private static void shoulderOn(Game game) throws InterruptedException {
		game.play(1);
		game.press(GLFW.GLFW_KEY_V);
		// 25 frames at 50 ms give the entrance 1.25 s of clock time.
		paced(game, 25);
	}

	private static void wall(Game game, int z, Block block) {
		// Six columns (x -3 to 2) by three rows (y 64 to 66) cover the head and the camera's
		// sideways and upward offsets.
		for (int x = -3; x < 3; x++)
			for (int y = 64; y < 67; y++) game.level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
	}

	private static Vec3 eye(Game game) {
		return game.player.position().add(0.0, game.player.getEyeHeight(), 0.0);
	}

	private static Vec3 camera(Game game) {
		return game.minecraft.gameRenderer.getMainCamera().getPosition();
	}

	private static int bookVertices(Game game) {
		// The held book's quad is counted under the block-atlas entity cutout type; the count is 0
		// until something is drawn there.
		return game.minecraft.renderBuffers().bufferSource().drawn()
			.getOrDefault(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS).toString(), 0);
	}
}
