// Stand-in for Minecraft 1.21.1's DimensionType: whether a dimension's time of day is fixed.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

public record DimensionType(OptionalLong fixedTime) {
	public boolean hasFixedTime() {
		return fixedTime.isPresent();
	}
}
