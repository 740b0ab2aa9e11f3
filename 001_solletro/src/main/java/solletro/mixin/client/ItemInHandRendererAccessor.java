/*
 * Invoker for ItemInHandRenderer's private renderMap, letting the held-item layer draw a filled
 * map with a given pose stack, buffer and light.
 */
package solletro.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ItemInHandRenderer.class)
public interface ItemInHandRendererAccessor {
	@Invoker("renderMap")
	void solletro$map(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ItemStack item);
}
