/*
 * Cancels the targeted animation class's preUpdate and updateModel for players that
 * PlayerAnimationEngine says should suppress it. The target class may be absent; with require = 0,
 * no match simply means no injection.
 */
package solletro.mixin.client;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerAnimationEngine;

@Pseudo
@Mixin(targets = "dev.tr7zw.notenoughanimations.logic.PlayerTransformer", remap = false)
public abstract class NotEnoughAnimationsSuppressMixin {
	@Inject(method = {"preUpdate", "updateModel"}, at = @At("HEAD"), cancellable = true,
		remap = false, require = 0)
	private void solletro$suppress(
		@Coerce Object entity, @Coerce Object model, float tick, CallbackInfo modelCallback,
		CallbackInfo ci
	) {
		if (entity instanceof AbstractClientPlayer player
			&& PlayerAnimationEngine.suppressesNotEnoughAnimations(player)) {
			ci.cancel();
		}
	}
}
