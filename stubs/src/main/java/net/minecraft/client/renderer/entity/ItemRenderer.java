// Stand-in for Minecraft 1.21.1's ItemRenderer: item models by item (the host may give an item quads; otherwise a
// model has none) and drawing an item, counted in the buffer.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRenderer {
    private final ItemColors itemColors = new ItemColors();
    private final Map<Item, BakedModel> models = new HashMap<>();

    /** Gives an item a model with these unculled quads. */
    public void setModel(Item item, List<BakedQuad> quads, ItemTransforms transforms) {
        models.put(item, new Model(quads, transforms));
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return models.getOrDefault(stack.getItem(), new Model(List.of(), ItemTransforms.NO_TRANSFORMS));
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean left, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        model.getTransforms().getTransform(context).apply(left, pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        renderModelLists(model, stack, light, overlay, pose, buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)));
        pose.popPose();
    }

    /** The model's quads of each face, then its unculled ones. */
    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
            VertexConsumer buffer) {
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            renderQuadList(pose, buffer, model.getQuads(null, direction, random), stack, light, overlay);
        }
        random.setSeed(42L);
        renderQuadList(pose, buffer, model.getQuads(null, null, random), stack, light, overlay);
    }

    private void renderQuadList(PoseStack pose, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack, int light,
            int overlay) {
        for (BakedQuad quad : quads) buffer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        render(stack, context, false, pose, buffers, light, overlay, getModel(stack, level, null, seed));
    }

    private record Model(List<BakedQuad> quads, ItemTransforms transforms) implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return side == null ? quads : List.of();
        }

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }
    }
}
