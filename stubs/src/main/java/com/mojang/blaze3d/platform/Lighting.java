// Stand-in for Minecraft 1.21.1's Lighting: sets the shader light directions (nothing to set without GL).
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}
