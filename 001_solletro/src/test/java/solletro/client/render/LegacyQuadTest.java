package solletro.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class LegacyQuadTest {
	@Test
	void readsEachCornerFromTheBlockVertexFormat() {
		float[][] corners = {{0.25F, 1F, -0.5F}, {2F, 1F, -0.5F}, {2F, 3.5F, 0.75F}, {0.25F, 3.5F, 0.75F}};
		// Block format: position (3 floats), colour, uv (2 floats), light, normal.
		int[] data = new int[32];
		for (int v = 0; v < 4; v++) {
			for (int i = 0; i < 3; i++) data[v * 8 + i] = Float.floatToRawIntBits(corners[v][i]);
			data[v * 8 + 3] = 0xFFFFFFFF;
			data[v * 8 + 4] = Float.floatToRawIntBits(0.5F);
			data[v * 8 + 5] = Float.floatToRawIntBits(0.25F);
			data[v * 8 + 6] = 0x00F000F0;
			data[v * 8 + 7] = 0x007F0000;
		}
		BakedQuad quad = new BakedQuad(data, -1, Direction.NORTH, null, true);
		for (int v = 0; v < 4; v++) {
			assertEquals(new Vector3f(corners[v][0], corners[v][1], corners[v][2]), new Vector3f(LegacyQuad.position(quad, v)));
		}
		assertNotSame(LegacyQuad.position(quad, 2), LegacyQuad.position(quad, 2));
	}
}
