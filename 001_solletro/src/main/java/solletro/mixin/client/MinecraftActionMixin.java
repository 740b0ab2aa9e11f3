/*
 * Hooks player input and the client tick to feed the missing-moves-pack and conflicting-animations
 * warnings and to start the primary-action animation.
 */
package solletro.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.PlayerAnimationEngine;
import solletro.client.ui.ConflictingAnimationsWarning;
import solletro.client.ui.MissingMovesPackWarning;

@Mixin(Minecraft.class)
public abstract class MinecraftActionMixin {
	/**
	 * At HEAD, so every attack attempt is recorded and animated before vanilla decides whether the
	 * attack proceeds.
	 */
	@Inject(method = "startAttack", at = @At("HEAD"))
	private void solletro$attack(CallbackInfoReturnable<Boolean> cir) {
		MissingMovesPackWarning.recordAction();
		PlayerAnimationEngine.triggerPrimaryAction(((Minecraft) (Object) this).player);
	}

	/**
	 * Use attempts count toward the missing-pack warning but start no animation here.
	 */
	@Inject(method = "startUseItem", at = @At("HEAD"))
	private void solletro$missingPackUse(CallbackInfo ci) {
		MissingMovesPackWarning.recordAction();
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void solletro$missingPackTick(CallbackInfo ci) {
		// Both warnings tick once per client tick, after vanilla's own tick work, conflicts first.
		ConflictingAnimationsWarning.tick((Minecraft) (Object) this);
		MissingMovesPackWarning.tick((Minecraft) (Object) this);
	}
}
