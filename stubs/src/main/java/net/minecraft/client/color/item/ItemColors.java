// Stand-in for Minecraft 1.21.1's ItemColors: the tint of an item's layer (white: the stand-in has no tints).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public class ItemColors {
    public int getColor(ItemStack stack, int tintIndex) {
        // White for every item here, unlike Minecraft's registered tints.
        return -1;
    }
}
