// Stand-in for Minecraft 1.21.1's MouseHandler: the cursor position, and button presses and moves handed to the screen
// or the key bindings, as the host gives them (a press on a screen is first posted as ScreenEvent.MouseButtonPressed.Pre).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** A button pressed (action 1) or released (action 0) at the cursor. */
    public void onPress(long window, int button, int action, int modifiers) {
        minecraft.setLastInputType(InputType.MOUSE);
        double scale = (double) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double x = xpos * scale;
        double y = ypos * scale;
        if (minecraft.screen != null) {
            if (action == 1) {
                activeButton = button;
                if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(x, y)).isCanceled()) return;
                minecraft.screen.mouseClicked(x, y, button);
            } else {
                activeButton = -1;
                minecraft.screen.mouseReleased(x, y, button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, action == 1);
        if (action == 1) KeyMapping.click(key);
    }

    /** The cursor moved to (x, y) in window pixels. */
    public void onMove(long window, double x, double y) {
        double scale = (double) minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        if (minecraft.screen != null && activeButton != -1)
            minecraft.screen.mouseDragged(x * scale, y * scale, activeButton, (x - xpos) * scale, (y - ypos) * scale);
        // Only a grabbed mouse (no screen open) turns the player.
        if (minecraft.screen == null) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    /** Turns the player by the mouse movement since the last frame, as the game does each frame. */
    public void turnPlayer() {
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (minecraft.screen == null && minecraft.player != null) minecraft.player.turn(dx, dy);
    }
}
