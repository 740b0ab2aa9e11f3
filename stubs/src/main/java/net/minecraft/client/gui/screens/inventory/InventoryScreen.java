// Stand-in for Minecraft 1.21.1's InventoryScreen: the player's inventory, with the player drawn as a doll beside the
// slots through the entity renderers (facing the viewer, at full brightness).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final Player player;

    public InventoryScreen(Player player) {
        super(new InventoryMenu(), Component.translatable("container.crafting"));
        this.player = player;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderEntityInInventory(graphics, leftPos + 51, topPos + 75, 30.0F,
                new Vector3f(0.0F, player.getBbHeight() / 2.0F + 0.0625F, 0.0F), new Quaternionf().rotateZ(Mth.PI), null, player);
    }

    /** Draws the entity at (x, y) on the screen, scaled, moved and turned by the given pose. */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
            Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        PoseStack stack = graphics.pose();
        stack.pushPose();
        stack.translate(x, y, 50.0F);
        stack.scale(scale, scale, -scale);
        stack.translate(translate.x, translate.y, translate.z);
        stack.mulPose(pose);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F, stack, buffers,
                LightTexture.FULL_BRIGHT);
        buffers.endBatch();
        stack.popPose();
    }
}
