// Stand-in for Minecraft 1.21.1's CreativeModeInventoryScreen: the creative inventory (its tabs sit around the panel).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(ItemPickerMenu menu) {
        super(menu, Component.empty());
        imageWidth = 195;
        imageHeight = 136;
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
    }
}
