// Stand-in for Minecraft 1.21.1's AbstractContainerScreen: an inventory-like screen with its panel's place and size;
// a click on a slot goes to slotClicked (the stand-in's menus have no slots: a click outside the panel does).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    /** A press outside the panel goes to slotClicked with no slot (the stand-in's menus have no slots to find). */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        if (outside) slotClicked(null, -999, button, ClickType.PICKUP);
        // A press inside the panel returns false here, where Minecraft's returns true.
        return outside;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
    }
}
