// Stand-in for Minecraft 1.21.1's Creeper: swells toward exploding while its swell direction is positive.
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
	private static final int MAX_SWELL = 30;

	private int oldSwell;
	private int swell;
	private int swellDir = -1;

	public Creeper(EntityType<? extends Creeper> type, Level level) {
		super(type, level);
	}

	@Override
	public void tick() {
		oldSwell = swell;
		super.tick();
		swell = Mth.clamp(swell + swellDir, 0, MAX_SWELL);
	}

	public void setSwellDir(int swellDir) {
		this.swellDir = swellDir;
	}

	/** How far it has swollen, 0 to 1 shortly before it explodes. */
	public float getSwelling(float partialTick) {
		return Mth.lerp(partialTick, (float) oldSwell, (float) swell) / (MAX_SWELL - 2);
	}
}
