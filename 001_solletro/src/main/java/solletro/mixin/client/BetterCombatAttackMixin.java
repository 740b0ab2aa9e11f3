/*
 * Adds hooks at the end of attack-start and attack-stop methods that another mod merges into the
 * client player, and passes each call on to the animation engine. Both injections set require = 0
 * and remap = false, so when those methods are absent nothing is injected and loading goes on.
 */
package solletro.mixin.client;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerAnimationEngine;

/**
 * Hooks the attack animation methods Better Combat merges into the client player.
 */
@Mixin(value = AbstractClientPlayer.class, priority = 900)
public abstract class BetterCombatAttackMixin {
    /**
     * The hand parameter's type lives in the other mod's classes, so it is coerced to Object and
     * reaches the engine untyped.
     */
    @SuppressWarnings("MixinAnnotationTarget")
    @Inject(
            method = "playAttackAnimation(Ljava/lang/String;Lnet/bettercombat/logic/AnimatedHand;FF)V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    @Dynamic("Method merged by Better Combat's AbstractClientPlayerEntityMixin")
    private void solletro$acceptedCombatAttack(
            String attackAnimation,
            @Coerce Object hand,
            float length,
            float upswingRatio,
            CallbackInfo callback
    ) {
        // Runs at TAIL, after the merged method has accepted the attack, so the engine starts its
        // own attack with the same animation name, length and upswing ratio.
        PlayerAnimationEngine.startBetterCombatAttack(
                (AbstractClientPlayer) (Object) this,
                attackAnimation,
                hand,
                length,
                upswingRatio
        );
    }

    @SuppressWarnings("MixinAnnotationTarget")
    @Inject(method = "stopAttackAnimation(F)V", at = @At("TAIL"), remap = false, require = 0)
    @Dynamic("Method merged by Better Combat's AbstractClientPlayerEntityMixin")
    private void solletro$cancelCombatAttack(float length, CallbackInfo callback) {
        // Only the player is passed on; the length argument is not used here.
        PlayerAnimationEngine.stopBetterCombatAttack((AbstractClientPlayer) (Object) this);
    }
}
