/*
 * Casts a fishing rod from the third-person view and checks that the drawn line ends exactly where
 * FishingRodAnchor places the rod tip. It presses F5, gives the player a rod, presses and releases
 * the right button to cast, and plays 20 ticks. Then it reads the last line_strip batch.
 */
package solletro.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class FishingLineTest {
	@Test
	void aCastLineHangsFromTheRodTip(@TempDir Path gameDir) {
		Game game = Game.start(gameDir, List.of());
		game.press(GLFW.GLFW_KEY_F5);
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FISHING_ROD));
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
		game.mouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
		game.play(20);

		// The line is drawn from the bobber; its last point is where it leaves the rod.
		List<Vector3f> line = game.minecraft.renderBuffers().bufferSource().lastBatch("line_strip");
		// The strip has 17 points, running from the bobber, so index 16 is where the line leaves
		// the rod.
		assertEquals(17, line.size());
		Vector3f end = line.get(16);
		Vec3 camera = game.minecraft.gameRenderer.getMainCamera().getPosition();
		Vec3 tip = FishingRodAnchor.sample(game.player, 1.0F);
		assertNotNull(tip);
		// Line vertices are relative to the camera, so adding the camera position gives world
		// coordinates to compare with the tip sampled at partial tick 1.0.
		assertEquals(tip.x, camera.x + end.x, 1.0E-4);
		assertEquals(tip.y, camera.y + end.y, 1.0E-4);
		assertEquals(tip.z, camera.z + end.z, 1.0E-4);
		assertTrue(tip.distanceTo(game.player.getEyePosition(1.0F)) < 2.0, "the tip is at the angler's hand");
	}
}
