// Stand-in for Minecraft 1.21.1's DataComponents: the item stack data kinds the stand-in reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ChargedProjectiles;

public final class DataComponents {
	public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>("minecraft:charged_projectiles");

	private DataComponents() {
	}
}
