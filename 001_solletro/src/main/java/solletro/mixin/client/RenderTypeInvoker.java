/*
 * Exposes RenderType's static create factory. Mixin replaces the body, so the AssertionError can
 * only be thrown if that replacement did not happen.
 */
package solletro.mixin.client;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderType.class)
public interface RenderTypeInvoker {
	@Invoker("create")
	static RenderType.CompositeRenderType solletro$create(
		String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
		boolean crumbling, boolean sorted, RenderType.CompositeState state
	) {
		throw new AssertionError();
	}
}
