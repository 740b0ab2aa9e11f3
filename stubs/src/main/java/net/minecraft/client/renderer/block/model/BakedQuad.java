// Stand-in for Minecraft 1.21.1's BakedQuad: four vertices in the block format (8 ints each), a tint and a face.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, Object sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }
}
