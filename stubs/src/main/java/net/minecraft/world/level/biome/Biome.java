// Stand-in for Minecraft 1.21.1's Biome: a biome's climate.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
	private final float baseTemperature;

	public Biome(float baseTemperature) {
		this.baseTemperature = baseTemperature;
	}

	public float getBaseTemperature() {
		return baseTemperature;
	}

	/** Cold enough for snow rather than rain (the stand-in ignores height). */
	public boolean coldEnoughToSnow(BlockPos pos) {
		return baseTemperature < 0.15F;
	}
}
