// Stand-in for Minecraft 1.21.1's RenderType: a named batch with its render state, that buffers are grouped by.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY_TYPES = new HashMap<>();

    /**
     * The stub keeps none of the vertex format, mode, buffer size, crumbling or sort flags,
     * whereas Minecraft's RenderType stores them and exposes them through getters such as format()
     * and mode().
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        // Entity types here carry only a texture state; Minecraft's also set shader, transparency,
        // lightmap and overlay states.
        return ENTITY_TYPES.computeIfAbsent(kind + ":" + texture, name -> create(kind, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, kind.contains("translucent"), CompositeState.builder()
                        .setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true)));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    /**
     * The outline flag is ignored, so both calls give one cached type; in Minecraft it yields a
     * distinct type with its own outline property.
     */
    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture);
    }

    public static RenderType lineStrip() {
        return ENTITY_TYPES.computeIfAbsent("line_strip", name -> create(name, DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINE_STRIP, 1536, false, false, CompositeState.builder().createCompositeState(false)));
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public String toString() {
            return state.textureState == null ? name : name + "[" + state.textureState.texture() + "]";
        }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> states;
        final TextureStateShard textureState;

        private CompositeState(java.util.List<RenderStateShard> states, TextureStateShard textureState) {
            this.states = states;
            this.textureState = textureState;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final java.util.List<RenderStateShard> states = new java.util.ArrayList<>();
            private TextureStateShard texture;

            public Builder setShaderState(ShaderStateShard shard) {
                states.add(shard);
                return this;
            }

            public Builder setTextureState(TextureStateShard shard) {
                texture = shard;
                states.add(shard);
                return this;
            }

            public Builder setLightmapState(LightmapStateShard shard) {
                states.add(shard);
                return this;
            }

            public Builder setOverlayState(OverlayStateShard shard) {
                states.add(shard);
                return this;
            }

            public Builder setWriteMaskState(WriteMaskStateShard shard) {
                states.add(shard);
                return this;
            }

            /**
             * The outline flag is ignored here; in Minecraft it decides whether the type also
             * draws into the entity outline buffer.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(java.util.List.copyOf(states), texture);
            }
        }
    }
}
