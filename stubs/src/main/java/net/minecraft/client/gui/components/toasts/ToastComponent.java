// Stand-in for Minecraft 1.21.1's ToastComponent: the toasts drawn at the top right over the GUI and any screen, last
// in each frame (the stand-in has no toasts of its own).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    final Minecraft minecraft;

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Draws nothing here; Minecraft's draws the visible toasts.
     */
    public void render(GuiGraphics graphics) {
    }
}
