// Stand-in for Minecraft 1.21.1's LivingEntityRenderer: turns the pose to the body, poses the model from the entity's
// walk, age and look, renders the model (no cubes are drawn), then its layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        model.attackTime = entity.getAttackAnim(partialTick);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = Mth.wrapDegrees(headRot - bodyRot);
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float scale = entity.getScale();
        float bob = entity.tickCount + partialTick;
        setupRotations(entity, pose, bob, bodyRot, partialTick, scale);
        pose.scale(-1.0F, -1.0F, 1.0F);
        // The entity's own scale is never applied; Minecraft scales the pose by getScale() before
        // this hook.
        scale(entity, pose, partialTick);
        pose.translate(0.0F, -1.501F, 0.0F);
        float walkSpeed = entity.isPassenger() ? 0.0F : entity.walkAnimation.speed(partialTick);
        float walkPosition = entity.isPassenger() ? 0.0F : entity.walkAnimation.position(partialTick);
        model.prepareMobModel(entity, walkPosition, walkSpeed, partialTick);
        model.setupAnim(entity, walkPosition, walkSpeed, bob, netHeadYaw, headPitch);
        // The stub always uses the translucent entity type; Minecraft picks a type by visibility
        // and glow, normally the model's own cutout type.
        if (!entity.isInvisible())
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity))), light,
                    getOverlayCoords(entity, 0.0F), -1);
        // Layers run for spectators too; Minecraft skips them for spectators.
        for (RenderLayer<T, M> layer : layers)
            layer.render(pose, buffers, light, entity, walkPosition, walkSpeed, partialTick, bob, netHeadYaw, headPitch);
        pose.popPose();
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlay), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected void setupRotations(T entity, PoseStack pose, float bob, float yBodyRot, float partialTick, float scale) {
        // Only the yaw turn is done here; Minecraft also tips dying entities over and handles
        // sleeping, spin attacks and upside-down names.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }
}
