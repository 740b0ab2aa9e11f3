package solletro.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import solletro.client.animation.PanelReach;

/**
 * The panel reach Spatial GUI's bridge poses the player with: world points on the panel in model units (16 a block over
 * the player's 15/16 scale, y down from the pivot 1.501 blocks up, forward is -z, the right arm's side is -x).
 */
class SpatialGuiReachTest {
	/**
	 * BLOCK = 16 / 0.9375 ≈ 17.067 model units a block.
	 */
	private static final float BLOCK = 16.0F / (15.0F / 16.0F);

	private static ModelPart part(float x, float y, float z) {
		ModelPart part = new ModelPart(List.of(), Map.of());
		part.x = x;
		part.y = y;
		part.z = z;
		return part;
	}

	private static void assertVector(float x, float y, float z, Vector3f actual) {
		assertEquals(x, actual.x, 1e-3F, "x");
		assertEquals(y, actual.y, 1e-3F, "y");
		assertEquals(z, actual.z, 1e-3F, "z");
	}

	@Test
	void panelPointsComeIntoTheModelAndBack() {
		// The player stands at (10, 64, 5) turned east (body yaw -90).
		assertVector(0.0F, 1.501F * 16.0F, -BLOCK, PanelReach.toModel(11, 64, 5, 10, 64, 5, -90.0F, 1.0F));
		// Facing east the right arm's side is +z, so a point one block south at pivot height maps
		// to x = -BLOCK.
		assertVector(-BLOCK, 0.0F, 0.0F, PanelReach.toModel(10, 64 + 1.501 * 15 / 16, 6, 10, 64, 5, -90.0F, 1.0F));
		// World -x is behind a player facing east, which is model +z.
		assertVector(0.0F, 0.0F, 1.0F, PanelReach.toModelDirection(-1, 0, 0, -90.0F));
		// This reverses the second point above: model (-BLOCK, 0, 0) goes back to (10, pivot
		// height, 6).
		Vector3d back = PanelReach.toWorld(new Vector3f(-BLOCK, 0.0F, 0.0F), 10, 64, 5, -90.0F, 1.0F);
		assertEquals(10.0, back.x, 1e-4);
		assertEquals(64 + 1.501 * 15 / 16, back.y, 1e-4);
		assertEquals(6.0, back.z, 1e-4);
	}

	@Test
	void theArmReachesAndTheBodyStepsUp() {
		ModelPart torso = part(0, 0, 0);
		ModelPart arm = part(-5, 2, 0);
		Vector3f forward = new Vector3f(0, 0, -1);
		// Within hand reach (9.5) no step; farther, the shoulder stops at hand reach, the step at most 51.
		assertVector(0, 0, 0, PanelReach.stepFor(torso, arm, forward, new Vector3f(-5, 2, -9)));
		// 20 ahead gives a step of 20 - 9.5 = 10.5.
		assertVector(0, 0, -10.5F, PanelReach.stepFor(torso, arm, forward, new Vector3f(-5, 2, -20)));
		// 100 ahead would need a step of 90.5, so the step is capped at 51.
		assertVector(0, 0, -51, PanelReach.stepFor(torso, arm, forward, new Vector3f(-5, 2, -100)));
		// A point straight ahead of the shoulder raises the hanging arm forward; half the weight, half the way.
		PanelReach.reachTo(torso, arm, new Vector3f(-5, 2, -12), 0.5F, new Vector3f(0, 0, -3));
		assertEquals(-3.0F, torso.z);
		assertEquals(-45.0F, (float) Math.toDegrees(arm.xRot), 1e-3F);
		PanelReach.reachTo(torso, arm, new Vector3f(-5, 2, -12), 1.0F, new Vector3f());
		assertEquals(-90.0F, (float) Math.toDegrees(arm.xRot), 1e-3F);
		// A target straight ahead adds no sideways roll to the arm.
		assertEquals(0.0F, (float) Math.toDegrees(arm.zRot), 1e-3F);
	}

	@Test
	void aGrabGoesOutHoldsAndComesBack() {
		// out over 0.16 s, held 0.08 s, back over 0.32 s
		assertEquals(0.0F, PanelReach.reach(0.0F));
		// 0.08 s is half of the 0.16 s way out.
		assertEquals(0.5F, PanelReach.reach(0.08F), 1e-5F);
		// 0.2 s falls in the hold, from 0.16 to 0.24 s.
		assertEquals(1.0F, PanelReach.reach(0.2F));
		// 0.4 s is 0.16 s into the 0.32 s way back, so half the reach is left; the grab ends at
		// 0.24 + 0.32 = 0.56 s.
		assertEquals(0.5F, PanelReach.reach(0.4F), 1e-5F);
		assertFalse(PanelReach.done(0.5F));
		assertTrue(PanelReach.done(0.56F));
		assertEquals(0.0F, PanelReach.reach(0.56F), 1e-5F);
		// a grab taken up again half way out resumes at that moment of the way out
		assertEquals(0.08F, PanelReach.rising(0.5F), 1e-4F);
	}
}
