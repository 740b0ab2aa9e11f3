package solletro.client.render;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Reads a baked quad's packed vertex data (block format: 8 ints a vertex, the position first). */
public final class LegacyQuad {
	private static final int STRIDE = 8;

	private LegacyQuad() {
	}

	/** The position of a corner (0 to 3), as a new vector. */
	public static Vector3fc position(BakedQuad quad, int vertex) {
		int[] data = quad.getVertices();
		int at = vertex * STRIDE;
		return new Vector3f(
			Float.intBitsToFloat(data[at]),
			Float.intBitsToFloat(data[at + 1]),
			Float.intBitsToFloat(data[at + 2])
		);
	}
}
