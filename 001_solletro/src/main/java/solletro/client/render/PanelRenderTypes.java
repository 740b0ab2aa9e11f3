package solletro.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import solletro.mixin.client.RenderTypeInvoker;

/**
 * Render types that draw the player over a Spatial GUI panel with the punchy_moves:entity_dither
 * shader. Pass [0] lays down the depth only, so pass [1] colours just the nearest surfaces,
 * screen-door dithered so the panel shows through.
 */
public final class PanelRenderTypes {
	private static ShaderInstance shader;
	private static final RenderStateShard.ShaderStateShard DITHER = new RenderStateShard.ShaderStateShard(() -> shader);

	private PanelRenderTypes() {
	}

	/** Takes the shader once it is loaded (on every resource reload). */
	public static void shader(ShaderInstance loaded) {
		shader = loaded;
	}

	public static boolean ready() {
		return shader != null;
	}

	/** The two passes for a texture: [0] depth only, [1] dithered colour. */
	public static RenderType[] forTexture(ResourceLocation texture) {
		return new RenderType[] {
			create("punchy_panel_depth", texture, new RenderStateShard.WriteMaskStateShard(false, true)),
			create("punchy_panel", texture, new RenderStateShard.WriteMaskStateShard(true, true))
		};
	}

	private static RenderType create(String name, ResourceLocation texture, RenderStateShard.WriteMaskStateShard mask) {
		RenderType.CompositeState state = RenderType.CompositeState.builder()
			.setShaderState(DITHER)
			.setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
			.setLightmapState(new RenderStateShard.LightmapStateShard(true))
			.setOverlayState(new RenderStateShard.OverlayStateShard(true))
			.setWriteMaskState(mask)
			.createCompositeState(false);
		return RenderTypeInvoker.solletro$create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
			false, false, state);
	}
}
