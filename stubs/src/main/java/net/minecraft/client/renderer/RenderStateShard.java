// Stand-in for Minecraft 1.21.1's RenderStateShard: a named piece of render state with setup and clear actions
// (no GL: the actions only run what was handed in).
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Every shard here has empty setup and clear actions, so no render state changes, while the game's
 * shards set blending, depth test, culling, textures and shaders.
 */
public abstract class RenderStateShard {
    /**
     * This supplies null, while the game supplies the eyes render type's shader.
     */
    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(() -> null);
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency");
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    protected static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // No texture is bound and blur and mipmap are ignored, while the game's shard binds
            // the texture with those settings.
            super("texture", () -> {}, () -> {});
            this.texture = texture;
        }

        public ResourceLocation texture() {
            return texture;
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<?> shader;

        public ShaderStateShard(Supplier<? extends ShaderInstance> shader) {
            super("shader", () -> {}, () -> {});
            this.shader = shader;
        }

        public Object shader() {
            return shader.get();
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", () -> {}, () -> {});
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull[" + cull + "]", () -> {}, () -> {});
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap[" + lightmap + "]", () -> {}, () -> {});
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay[" + overlay + "]", () -> {}, () -> {});
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[" + color + "," + depth + "]", () -> {}, () -> {});
        }
    }
}
