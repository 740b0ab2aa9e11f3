// Stand-in for Minecraft 1.21.1's KeyboardHandler: a key press goes to the open screen or to the key bindings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int key, int scancode, int action, int modifiers) {
        minecraft.setLastInputType(key == GLFW.GLFW_KEY_TAB ? InputType.KEYBOARD_TAB : InputType.KEYBOARD_ARROW);
        if (minecraft.screen != null) {
            // Releases reach no screen here; the game calls the screen's keyReleased for them.
            if (action != GLFW.GLFW_RELEASE) minecraft.screen.keyPressed(key, scancode, modifiers);
            return;
        }
        InputConstants.Key mapped = InputConstants.getKey(key, scancode);
        KeyMapping.set(mapped, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) KeyMapping.click(mapped);
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped((char) codePoint, modifiers);
    }
}
