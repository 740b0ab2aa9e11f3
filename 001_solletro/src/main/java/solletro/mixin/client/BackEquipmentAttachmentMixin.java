/*
 * Wraps every render-layer call in the living-entity renderer so player cape and elytra layers can
 * be placed around the torso. Each layer call is first turned into a deferred call of the
 * original. For a cape on a player model, the cape motion bridge receives the tracked avatar state
 * before anything is drawn. When the legacy torso attachments are active for that player, cape and
 * elytra layers go through those helpers with the deferred call, and any other layer runs
 * unchanged.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

import solletro.client.compat.TouchMotionBridge;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.LegacyTorsoAttachments;

@Mixin(LivingEntityRenderer.class)
public abstract class BackEquipmentAttachmentMixin {
    @Shadow
    protected EntityModel<?> model;

    @WrapOperation(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Entity;FFFFFF)V")
    )
    private void solletro$attach(
            RenderLayer<?, ?> layer, PoseStack pose, MultiBufferSource buffers, int light,
            Entity entity, float limbSwing, float limbPos, float partial, float age, float yaw, float pitch,
            Operation<Void> original
    ) {
        // Deferred so the original layer call can be handed to the attachment helpers instead of
        // being made here.
        Runnable render = () -> original.call(layer, pose, buffers, light, entity, limbSwing, limbPos, partial, age, yaw, pitch);
        if (layer instanceof CapeLayer && entity instanceof AbstractClientPlayer wearer
                && this.model instanceof PlayerModel<?> body) {
            // This runs for any player cape, whether or not the legacy attachments below are
            // active.
            TouchMotionBridge.carryCape(body, AvatarRenderStateTracker.stateFor(wearer, body, partial));
        }
        if (entity instanceof AbstractClientPlayer player && this.model instanceof PlayerModel<?> parent
                && LegacyTorsoAttachments.active(player)) {
            if (layer instanceof CapeLayer) {
                // Besides the body part, the cape helper gets the model's cape part, the crouch
                // flag and whether the chest slot holds an item.
                LegacyTorsoAttachments.cape(pose, parent.body, ((PlayerCapeAccessor) parent).solletro$cape(),
                        player.isCrouching(), !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty(), render);
            } else if (layer instanceof ElytraLayer) {
                LegacyTorsoAttachments.body(pose, parent.body, render);
            } else {
                render.run();
            }
            // The return keeps the final run below from calling the layer a second time.
            return;
        }
        render.run();
    }
}
