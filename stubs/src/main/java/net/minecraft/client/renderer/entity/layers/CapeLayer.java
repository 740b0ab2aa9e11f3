// Stand-in for Minecraft 1.21.1's CapeLayer: the cape, hung from the body (counted, not drawn).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;

public class CapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public CapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Minecraft also skips the cape when the cape part is hidden or an elytra is worn.
        if (player.isInvisible() || player.getSkin().capeTexture() == null) return;
        pose.pushPose();
        // The cape gets no sway here, unlike Minecraft's cape, which swings from the cloak's
        // motion.
        pose.translate(0.0F, 0.0F, 0.125F);
        getParentModel().renderCloak(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(player.getSkin().capeTexture())),
                light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
