// Stand-in for Minecraft 1.21.1's Overlay: a loading overlay drawn above everything (such as a resource reload).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
