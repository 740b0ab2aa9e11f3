package solletro.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

/** The rules the action clips rest on: attack variants and their retrigger progress, the crossbow shot, the fishing phases. */
class ActionRulesTest {
	private static final Item CROSSBOW = Items.registerItem("crossbow", new CrossbowItem(new Item.Properties()));

	@Test
	void attacksTakeTheNextVariantAtTheRetriggerProgressAndRestartAfterAPause(@TempDir Path dir) throws Exception {
		Game game = start(dir);
		click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		game.play(3);
		// -80 about x is the jab.
		assertEquals(-80.0F, deg(arm(game).xRot), 1.0F);
		// More than 20 ticks after the jab the combo starts over: the jab again, not the hook.
		game.play(30);
		click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		game.play(3);
		assertEquals(-80.0F, deg(arm(game).xRot), 1.0F);
		// z 0 tells the jab from the hook, which turns the arm to z 70.
		assertEquals(0.0F, deg(arm(game).zRot), 1.0F);
		// A click early in the jab waits for 80 % of it (16 ticks), then the hook follows.
		click(game, GLFW.GLFW_MOUSE_BUTTON_LEFT);
		game.play(11);
		// 3 + 11 = 14 ticks into this jab, short of the 16-tick retrigger point, so the hook has
		// not started.
		assertEquals(0.0F, deg(arm(game).zRot), 1.0F);
		game.play(5);
		// 19 ticks: the hook started at 16 and shows z 70 three ticks in.
		assertEquals(70.0F, deg(arm(game).zRot), 1.0F);
	}

	@Test
	void aCrossbowCranksWhileLoadingAndKicksWhenUsedCharged(@TempDir Path dir) throws Exception {
		Game game = start(dir);
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CROSSBOW));
		// An arrow in the inventory lets the crossbow start loading.
		game.player.getInventory().items.set(0, new ItemStack(Items.ARROW));
		game.play(5);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
		game.play(5);
		// Five ticks into loading, the crank clip holds the arm at x -30.
		assertEquals(-30.0F, deg(arm(game).xRot), 1.0F);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
		// 25 ticks clear the crank clip before the charged crossbow is tried.
		game.play(25);

		ItemStack charged = new ItemStack(CROSSBOW);
		// A crossbow already holding an arrow: the use key fires it, which plays the kick, not the
		// crank.
		charged.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of(new ItemStack(Items.ARROW))));
		game.player.setItemInHand(InteractionHand.MAIN_HAND, charged);
		game.play(5);
		click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
		game.play(5);
		assertEquals(50.0F, deg(arm(game).yRot), 1.0F);
	}

	@Test
	void theUseKeyCastsTheRodHidingItsRiggedLineAndReelsItInAtTheNextPress(@TempDir Path dir) throws Exception {
		Game game = start(dir);
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
		game.play(5);
		// The pack's rod model: rod, tip, line and bobber, six faces each.
		assertEquals(4 * 6 * 4, rod(game).size());
		click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
		game.play(5);
		assertNotNull(game.player.fishing);
		assertEquals(-120.0F, deg(arm(game).xRot), 1.0F);
		// Cast: the pack's rig (found on the first reload) hides the line and the bobber hanging from the rod.
		assertEquals(2 * 6 * 4, rod(game).size());
		// The one-second cast ends in the waiting loop.
		game.play(20);
		// -20 about x is the waiting loop, reached after the 20-tick cast.
		assertEquals(-20.0F, deg(arm(game).xRot), 1.0F);
		// The second press reels in: fishing goes null, the reel clip (x -60) plays and line and
		// bobber are drawn again.
		click(game, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
		game.play(5);
		assertNull(game.player.fishing);
		assertEquals(-60.0F, deg(arm(game).xRot), 1.0F);
		assertEquals(4 * 6 * 4, rod(game).size());
	}

	/** The held rod's vertices in the last frame. */
	private static List<Vector3f> rod(Game game) {
		return game.minecraft.renderBuffers().bufferSource().lastBatch("entity_cutout_no_cull[" + InventoryMenu.BLOCK_ATLAS + "]");
	}

	private static Game start(Path dir) throws Exception {
		// The guide was seen: on a fresh game directory it would open after 40 ticks and take the input.
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/action_rules")));
		game.press(GLFW.GLFW_KEY_F5);
		game.play(3);
		return game;
	}

	private static void click(Game game, int button) {
		// Press and release with no tick between make a single click.
		game.mouseButton(button, true);
		game.mouseButton(button, false);
	}

	private static ModelPart arm(Game game) {
		return game.model(game.player).rightArm;
	}

	private static float deg(float radians) {
		return (float) Math.toDegrees(radians);
	}
}
