// Stand-in for Minecraft 1.21.1's ItemInHandRenderer: draws a held item (through the item renderer) and a held map;
// in first person, the local player's held items, or the bare main arm through the player renderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * No swing, equip, bobbing or view-rotation transforms are applied here, so the items and the arm
 * are drawn at the pose as given.
 */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;
    private int mapsDrawn;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = dispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean left,
            PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) return;
        itemRenderer.render(stack, context, left, pose, buffers, light, OverlayTexture.NO_OVERLAY,
                itemRenderer.getModel(stack, entity.level(), entity, entity.getId()));
    }

    /** The first-person hands: the main hand's item or bare arm, then the off hand's item. */
    public void renderHandsWithItems(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers,
            LocalPlayer player, int light) {
        HumanoidArm main = player.getMainArm();
        if (player.getMainHandItem().isEmpty()) renderPlayerArm(pose, buffers, light, main);
        else renderItem(player, player.getMainHandItem(), main == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, main == HumanoidArm.LEFT, pose, buffers, light);
        renderItem(player, player.getOffhandItem(), main == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, main == HumanoidArm.RIGHT, pose, buffers, light);
    }

    private void renderPlayerArm(PoseStack pose, MultiBufferSource buffers, int light, HumanoidArm arm) {
        PlayerRenderer renderer = (PlayerRenderer) entityRenderDispatcher.getRenderer(minecraft.player);
        if (arm == HumanoidArm.RIGHT) renderer.renderRightHand(pose, buffers, light, minecraft.player);
        else renderer.renderLeftHand(pose, buffers, light, minecraft.player);
    }

    /**
     * This only counts the call and draws nothing, while the game draws the map's background and
     * contents.
     */
    private void renderMap(PoseStack pose, MultiBufferSource buffers, int light, ItemStack stack) {
        mapsDrawn++;
    }

    /** How many maps were drawn in hand. */
    public int mapsDrawn() {
        return mapsDrawn;
    }
}
