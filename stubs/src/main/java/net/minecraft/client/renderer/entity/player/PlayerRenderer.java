// Stand-in for Minecraft 1.21.1's PlayerRenderer: a player model (wide or slim) with the armour, held items, cape and
// elytra layers; tilts the body for elytra flight and swimming; draws the bare first-person arm.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        // The game also adds arrow, bee stinger, custom head, parrot, spin attack and ears layers,
        // and uses a player-specific held-item layer.
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR))));
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new CapeLayer(this));
        addLayer(new ElytraLayer<>(this));
    }

    @Override
    public void render(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        // The game also sets part visibility and arm poses here, but this stub sets only
        // crouching.
        model.crouching = player.isCrouching();
        super.render(player, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public Vec3 getRenderOffset(AbstractClientPlayer player, float partialTick) {
        return player.isCrouching() ? new Vec3(0.0, player.getScale() * -2.0F / 16.0, 0.0) : Vec3.ZERO;
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.leftArm, model.leftSleeve);
    }

    /** Poses the model at rest (no walk, look or attack) and draws one arm and its sleeve. */
    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve) {
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        // The game draws the bare arm with entitySolid and makes only the sleeve translucent.
        arm.render(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player))), light, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0.0F;
        sleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player))), light, OverlayTexture.NO_OVERLAY);
    }

    @Override
    protected void scale(AbstractClientPlayer player, PoseStack pose, float partialTick) {
        pose.scale(0.9375F, 0.9375F, 0.9375F);
    }

    @Override
    protected void setupRotations(AbstractClientPlayer player, PoseStack pose, float bob, float yBodyRot,
            float partialTick, float scale) {
        super.setupRotations(player, pose, bob, yBodyRot, partialTick, scale);
        float swim = player.getSwimAmount(partialTick);
        float pitch = player.getViewXRot(partialTick);
        if (player.isFallFlying()) {
            float ticks = player.getFallFlyingTicks() + partialTick;
            float blend = Mth.clamp(ticks * ticks / 100.0F, 0.0F, 1.0F);
            // The game also banks the flying body about the vertical axis, but this stub does not.
            pose.mulPose(Axis.XP.rotationDegrees(blend * (-90.0F - pitch)));
        } else if (swim > 0.0F) {
            float target = player.isInWater() ? -90.0F - pitch : -90.0F;
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swim, 0.0F, target)));
        }
    }
}
