/*
 * Asks EmoteKeybindManager for a title before the language lookup. A non-null title is returned
 * for the key, and the language table and fallback are skipped.
 */
package solletro.mixin.client;

import net.minecraft.client.resources.language.ClientLanguage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.emote.EmoteKeybindManager;

/** Names the pack's emote key bindings (key.punchy_moves.emote.<id>) wherever their key is translated. */
@Mixin(ClientLanguage.class)
public abstract class EmoteKeyTitleMixin {
	@Inject(method = "getOrDefault", at = @At("HEAD"), cancellable = true)
	private void solletro$emoteTitle(String key, String fallback, CallbackInfoReturnable<String> cir) {
		String title = EmoteKeybindManager.translatedKeyTitle(key);
		// Every getOrDefault lookup passes here, so translatedKeyTitle must answer null for keys
		// it does not own, leaving them to the normal lookup.
		if (title != null) cir.setReturnValue(title);
	}
}
