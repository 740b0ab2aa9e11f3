/*
 * Intercepts raw key presses during play, before vanilla handles them, to feed the shoulder
 * camera, emote keybinds and the item-switch animation.
 */
package solletro.mixin.client;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerAnimationEngine;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.emote.EmoteKeybindManager;
import solletro.client.ui.input.KeyEvent;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
	@Shadow
	@Final
	private Minecraft minecraft;

	@Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
	private void solletro$keys(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
		// Repeats and releases, any open screen, and no player present all leave input to vanilla
		// alone.
		if (action != GLFW.GLFW_PRESS || minecraft.screen != null || minecraft.player == null) return;
		// The perspective key only notifies the camera; vanilla still handles it afterwards.
		if (minecraft.options.keyTogglePerspective.matches(key, scancode)) {
			ShoulderCameraController.onVanillaPerspectiveChange();
		}
		// A key consumed by an emote binding cancels vanilla handling and skips the F check below.
		if (EmoteKeybindManager.handleKey(new KeyEvent(key, scancode, modifiers))) {
			ci.cancel();
			return;
		}
		// Compares the raw GLFW key code, so it follows the physical F key rather than any key
		// mapping.
		if (key == GLFW.GLFW_KEY_F) PlayerAnimationEngine.triggerItemSwitch();
	}
}
