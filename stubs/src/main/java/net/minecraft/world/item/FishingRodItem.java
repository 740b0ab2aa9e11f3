// Stand-in for Minecraft 1.21.1's FishingRodItem: the fishing rod.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
	public FishingRodItem(Properties properties) {
		super(properties);
	}
}
