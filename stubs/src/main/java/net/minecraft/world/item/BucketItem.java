// Stand-in for Minecraft 1.21.1's BucketItem: a bucket of fluid.
package net.minecraft.world.item;

public class BucketItem extends Item {
	public BucketItem(Properties properties) {
		super(properties);
	}
}
