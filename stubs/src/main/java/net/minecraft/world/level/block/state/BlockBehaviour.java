// Stand-in for Minecraft 1.21.1's BlockBehaviour: the settings a block is made with.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

public abstract class BlockBehaviour {
	protected final boolean hasCollision;
	protected final boolean isAir;
	protected final ToIntFunction<BlockState> lightEmission;

	protected BlockBehaviour(Properties properties) {
		hasCollision = properties.hasCollision;
		isAir = properties.isAir;
		lightEmission = properties.lightEmission;
	}

	public static class Properties {
		private boolean hasCollision = true;
		private boolean isAir;
		private ToIntFunction<BlockState> lightEmission = state -> 0;

		public static Properties of() {
			return new Properties();
		}

		public Properties noCollission() {
			hasCollision = false;
			return this;
		}

		public Properties air() {
			isAir = true;
			return this;
		}

		public Properties lightLevel(ToIntFunction<BlockState> light) {
			lightEmission = light;
			return this;
		}
	}
}
