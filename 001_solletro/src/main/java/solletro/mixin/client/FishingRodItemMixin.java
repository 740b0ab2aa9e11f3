/*
 * Intercepts renderModelLists in ItemRenderer.render for fishing rod stacks. The model's quads are
 * gathered into one list and offered to FishingRodLines.submitHeldLayer, with a callback that
 * draws any sub-list through the shadowed renderQuadList. When that returns true, the vanilla call
 * is skipped. Other items, and rods for which it returns false, go through vanilla
 * renderModelLists.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import solletro.client.render.FishingRodLines;

/** A held fishing rod with a rig is drawn in its parts, the hanging line swinging. */
@Mixin(ItemRenderer.class)
public abstract class FishingRodItemMixin {
	/**
	 * Shadowed so the callback can draw a sub-list of quads with the same stack, light and overlay
	 * as the wrapped call.
	 */
	@Shadow
	protected abstract void renderQuadList(PoseStack pose, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack,
		int light, int overlay);

	@WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"))
	private void solletro$rodParts(ItemRenderer renderer, BakedModel model, ItemStack stack, int light, int overlay,
		PoseStack pose, VertexConsumer buffer, Operation<Void> original) {
		if (stack.getItem() instanceof FishingRodItem) {
			List<BakedQuad> quads = new ArrayList<>();
			// Reseeding with 42 before each list gives every getQuads call the same random state.
			RandomSource random = RandomSource.create(42L);
			// Six faced quad lists, then the unculled ones.
			for (int face = 0; face <= 6; face++) {
				random.setSeed(42L);
				// Face 6 maps to a null direction; faces 0 to 5 index Direction.values() in its
				// declared order.
				quads.addAll(model.getQuads(null, face == 6 ? null : Direction.values()[face], random));
			}
			// The lambda captures this call's pose, buffer, stack, light and overlay. Returning
			// here skips the vanilla draw, so a true answer from submitHeldLayer means the rod was
			// drawn through the callback.
			if (FishingRodLines.submitHeldLayer(pose, quads, part -> renderQuadList(pose, buffer, part, stack, light, overlay))) return;
		}
		original.call(renderer, model, stack, light, overlay, pose, buffer);
	}
}
