// Stand-in for Minecraft 1.21.1's AbstractTexture: a texture the texture manager keeps (no GL id).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
