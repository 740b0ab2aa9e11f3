package solletro.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** Held items drawn at the animated hand and item bone, the delayed F swap, the map in shoulder view. */
class HeldItemTest {
	/**
	 * Separate items so the pack can give each its own pose; the stick is the rest pose the others
	 * are measured against.
	 */
	private static final Item STICK = Items.registerItem("stick", new Item(new Item.Properties()));
	private static final Item BLAZE_ROD = Items.registerItem("blaze_rod", new Item(new Item.Properties()));
	private static final Item BONE = Items.registerItem("bone", new Item(new Item.Properties()));
	private static final Item FEATHER = Items.registerItem("feather", new Item(new Item.Properties()));
	private static final Item FLINT = Items.registerItem("flint", new Item(new Item.Properties()));
	/** The player model's scale in the renderer: a pixel of the pack is 1/16 of this. */
	private static final float SCALE = 0.9375F;

	@Test
	void heldItemsFollowTheHandsSwapLateAndAMapIsDrawnInShoulderView(@TempDir Path dir) throws Exception {
		Game game = start(dir);
		List<Vector3f> rest = held(game, STICK);
		// The pack raises the arm 90 degrees about x: the item turns with it.
		assertEquals(90.0F, angle(edge(rest, 3), edge(held(game, BLAZE_ROD), 3)), 1.0F);
		// right_item 8 px up: the item is drawn 8/16 of a block (at the model's scale) higher.
		List<Vector3f> lifted = held(game, BONE);
		// All four corners move by the same vector: 8/16 * 0.9375 = 0.46875 straight up, with no
		// turn.
		for (int i = 0; i < 4; i++) {
			Vector3f moved = lifted.get(i).sub(rest.get(i), new Vector3f());
			assertEquals(0.0F, moved.distance(0.0F, 8.0F / 16.0F * SCALE, 0.0F), 0.005F, moved.toString());
		}

		// F: the hands swap at once in the inventory, on screen only after a quarter second.
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(STICK));
		game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
		game.play(5);
		game.press(GLFW.GLFW_KEY_F);
		game.play(1);
		assertTrue(game.player.getMainHandItem().is(Items.BOOK) && game.player.getOffhandItem().is(STICK));
		// The right hand is drawn first: still the stick's whole-block square.
		assertEquals(SCALE, edge(items(game), 1).length(), 0.001F);
		// The swap delay runs on wall-clock time, not ticks: 300 ms is past the quarter second
		// (250 ms).
		Thread.sleep(300);
		game.play(1);
		// Now the book: a quarter square, 0.9375 / 4 = 0.234375.
		assertEquals(SCALE / 4.0F, edge(items(game), 1).length(), 0.001F);

		// A filled map in hand: drawn as a map only once the shoulder camera (V) is on.
		ItemInHandRenderer hands = game.minecraft.getEntityRenderDispatcher().getItemInHandRenderer();
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FILLED_MAP));
		game.play(3);
		// In plain third person a map is drawn as an ordinary item, so no map is counted.
		assertEquals(0, hands.mapsDrawn());
		game.press(GLFW.GLFW_KEY_V);
		// The shoulder camera comes in over time: up to 20 frames 50 ms apart (1 s) until a map is
		// drawn.
		for (int frame = 0; frame < 20 && hands.mapsDrawn() == 0; frame++) {
			Thread.sleep(50);
			game.play(1);
		}
		assertTrue(hands.mapsDrawn() > 0);
	}

	@Test
	void theItemBoneTurnsTheItemAsTheArmBoneDoes(@TempDir Path dir) throws Exception {
		Game game = start(dir);
		// The same rotation authored on right_arm and on right_item (Euler ZYX like every bone) turns the item the same way.
		List<Vector3f> arm = held(game, FEATHER);
		List<Vector3f> item = held(game, FLINT);
		// Both sides of the square within 1 degree: the item has the same orientation either way.
		assertEquals(0.0F, angle(edge(arm, 1), edge(item, 1)), 1.0F);
		assertEquals(0.0F, angle(edge(arm, 3), edge(item, 3)), 1.0F);
	}

	private static Game start(Path dir) throws Exception {
		// The guide was seen: on a fresh game directory it would open after 40 ticks and take the input.
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen");
		// held_moves supplies the poses each item is checked against.
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/held_moves")));
		// Every item is a one-block square in its model; the book a quarter of it.
		for (Item item : List.of(STICK, BLAZE_ROD, BONE, FEATHER, FLINT))
			game.minecraft.getItemRenderer().setModel(item, List.of(square(1.0F)), ItemTransforms.NO_TRANSFORMS);
		// NO_TRANSFORMS so the drawn square shows only the pose, not an item display transform.
		game.minecraft.getItemRenderer().setModel(Items.BOOK, List.of(square(0.25F)), ItemTransforms.NO_TRANSFORMS);
		game.press(GLFW.GLFW_KEY_F5);
		// 20 ticks into third person before any item is measured.
		game.play(20);
		return game;
	}

	/** The item's square as drawn after the pose has settled in its hand. */
	private static List<Vector3f> held(Game game, Item item) {
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
		game.play(12);
		return items(game);
	}

	/** The vertices of the held items in the last frame (relative to the camera, in world axes). */
	private static List<Vector3f> items(Game game) {
		MultiBufferSource.BufferSource buffers = game.minecraft.renderBuffers().bufferSource();
		// Fails when no held item was drawn in the last frame.
		return buffers.drawn().keySet().stream().filter(type -> type.startsWith("entity_cutout_no_cull"))
			.findFirst().map(buffers::lastBatch).orElseThrow();
	}

	/** The square's side from its first corner to the given one (1: along the item's x, 3: along its y). */
	private static Vector3f edge(List<Vector3f> square, int corner) {
		return square.get(corner).sub(square.get(0), new Vector3f());
	}

	private static float angle(Vector3f a, Vector3f b) {
		return (float) Math.toDegrees(a.angle(b));
	}

	private static BakedQuad square(float size) {
		float[][] corners = {{0.0F, 0.0F}, {size, 0.0F}, {size, size}, {0.0F, size}};
		// 8 ints per vertex for 4 vertices; only the position (the first three) is set, the rest
		// stay zero.
		int[] vertices = new int[32];
		for (int i = 0; i < 4; i++) {
			// The square spans 0.5 to 0.5 + size in x and y at z 0.5; the corner order makes
			// corner 1 the x side and corner 3 the y side.
			vertices[i * 8] = Float.floatToRawIntBits(0.5F + corners[i][0]);
			vertices[i * 8 + 1] = Float.floatToRawIntBits(0.5F + corners[i][1]);
			vertices[i * 8 + 2] = Float.floatToRawIntBits(0.5F);
		}
		// Tint index -1 leaves the quad untinted.
		return new BakedQuad(vertices, -1, Direction.NORTH, null, false);
	}
}
