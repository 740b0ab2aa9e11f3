/*
 * Wraps the player renderer's setupRotations so the animation engine can take over the body
 * rotation. The outer pose is captured before any rotation is applied. Next comes either the plain
 * living-entity rotation or the full player rotation, then an optional elytra rotation. Last, the
 * engine finishes the outer pose from the captured input.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;

import solletro.client.PlayerAnimationEngine;
import solletro.client.render.ElytraOuterRotation;
import solletro.client.render.OuterPoseOwnershipBlend;

@Mixin(value = PlayerRenderer.class, priority = 4000)
public abstract class BaseMovementRotationMixin extends LivingEntityRenderer {
    protected BaseMovementRotationMixin(EntityRendererProvider.Context context, EntityModel model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @WrapMethod(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V")
    private void solletro$baseRotation(
            AbstractClientPlayer player, PoseStack pose, float bob, float yaw, float partial, float scale,
            Operation<Void> original
    ) {
        boolean runSetup = PlayerAnimationEngine.prefersBaseMovement(player);
        OuterPoseOwnershipBlend.Input outerInput = PlayerAnimationEngine.captureOuterPose(player, pose);
        if (runSetup) {
            // Calling super skips the player-specific part of setupRotations, such as the vanilla
            // elytra and swim tilts, and leaves only the living-entity rotation.
            super.setupRotations(player, pose, bob, yaw, partial, scale);
        } else {
            original.call(player, pose, bob, yaw, partial, scale);
        }

        // Eases in over the first 10 fall-flying ticks: 5 ticks gives 25 / 100 = 0.25, and from 10
        // ticks on the value stays at 1.
        float transition = player.getFallFlyingTicks() + partial;
        // The custom flag needs the full player rotation to have run, a custom elytra active for
        // this player, and one available in the engine.
        ElytraOuterRotation.apply(
                pose,
                !runSetup && PlayerAnimationEngine.isCustomElytraActive(player) && PlayerAnimationEngine.hasCustomElytra(),
                player.isFallFlying(),
                player.isAutoSpinAttack(),
                Mth.clamp((transition * transition) / 100.0F, 0.0F, 1.0F)
        );
        PlayerAnimationEngine.finishOuterPose(player, this, pose, outerInput);
    }
}
