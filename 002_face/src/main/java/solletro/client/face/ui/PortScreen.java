package solletro.client.face.ui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import solletro.client.face.ui.input.MouseButtonEvent;

/**
 * A screen that takes clicks and drags as event records. The game's calls are turned into
 * records for the subclass; a subclass's super call goes on to the screen's own handling.
 */
public abstract class PortScreen extends Screen {
    /** Two clicks of one button this close in time and place make a double click. */
    private static final long DOUBLE_CLICK_MILLIS = 250L;
    private static final double DOUBLE_CLICK_DISTANCE = 2.0;

    private long lastClickTime;
    private double lastClickX, lastClickY;
    private int lastClickButton = -1;

    protected PortScreen(Component title) {
        super(title);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        long now = System.currentTimeMillis();
        boolean doubleClick = button == lastClickButton && now - lastClickTime < DOUBLE_CLICK_MILLIS
                && Math.abs(mouseX - lastClickX) < DOUBLE_CLICK_DISTANCE
                && Math.abs(mouseY - lastClickY) < DOUBLE_CLICK_DISTANCE;
        lastClickButton = button;
        lastClickTime = now;
        lastClickX = mouseX;
        lastClickY = mouseY;
        return mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), doubleClick);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(new MouseButtonEvent(mouseX, mouseY, button), dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return mouseReleased(new MouseButtonEvent(mouseX, mouseY, button));
    }

    // The record forms end in the screen's own handling; super never comes back here.

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event.x(), event.y(), event.button());
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(event.x(), event.y(), event.button());
    }
}
