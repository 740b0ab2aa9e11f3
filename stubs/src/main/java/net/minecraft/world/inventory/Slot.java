// Stand-in for Minecraft 1.21.1's Slot: a container slot at a position in its screen.
package net.minecraft.world.inventory;

public class Slot {
	public final int index;
	public final int x;
	public final int y;

	public Slot(int index, int x, int y) {
		this.index = index;
		this.x = x;
		this.y = y;
	}
}
