// Stand-in for Minecraft 1.21.1's AbstractMinecart: a minecart.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends VehicleEntity {
	protected AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
		super(type, level);
	}
}
