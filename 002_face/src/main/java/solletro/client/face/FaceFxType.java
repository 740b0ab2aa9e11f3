/*
 * Wraps a fixed list of render state shards in a quad render type whose setup applies them in
 * order and whose teardown undoes them in reverse, caching that type in a static field.
 */
package solletro.client.face;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Additive, depth-tested, no-cull render type for the face effects, built
 * once with the texture of the first call.
 */
final class FaceFxType extends RenderType {
	private static RenderType type;

	private FaceFxType(Runnable setup, Runnable clear) {
		super("punchy_face_fx", DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS, 1536, false, true, setup, clear);
	}

	/**
	 * Synchronized so that two first calls cannot each build a type and overwrite the cached one.
	 */
	static synchronized RenderType additive(ResourceLocation texture) {
		if (type == null) {
			RenderStateShard[] shards = {
					new RenderStateShard.TextureStateShard(texture, true, false),
					RENDERTYPE_EYES_SHADER,
					LIGHTNING_TRANSPARENCY,
					LEQUAL_DEPTH_TEST,
					NO_CULL,
					NO_LIGHTMAP,
					NO_OVERLAY,
					COLOR_WRITE
			};
			type = new FaceFxType(
					() -> {
						for (RenderStateShard shard : shards) shard.setupRenderState();
					},
					() -> {
						// Clearing runs in reverse so that each shard is undone after the shards
						// set up later than it.
						for (int i = shards.length - 1; i >= 0; i--) shards[i].clearRenderState();
					});
		}
		return type;
	}
}
