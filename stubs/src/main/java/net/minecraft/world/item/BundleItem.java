// Stand-in for Minecraft 1.21.1's BundleItem: the bundle.
package net.minecraft.world.item;

public class BundleItem extends Item {
	public BundleItem(Properties properties) {
		super(properties);
	}
}
