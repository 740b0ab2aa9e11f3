// Stand-in for Minecraft 1.21.1's Boat: the wood type, the paddles (state and phase per side), the rower, and the hit shake.
package net.minecraft.world.entity.vehicle;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
	private static final float PADDLE_STEP = Mth.PI / 8.0F;

	private final boolean[] paddling = new boolean[2];
	private final float[] paddlePositions = new float[2];
	private Type type = Type.OAK;

	public Boat(EntityType<? extends Boat> type, Level level) {
		super(type, level);
	}

	/** Moves, eases the hit shake, and turns each paddle a step while it rows (back to rest when it stops). */
	@Override
	public void tick() {
		super.tick();
		if (getHurtTime() > 0) setHurtTime(getHurtTime() - 1);
		if (getDamage() > 0.0F) setDamage(getDamage() - 1.0F);
		for (int side = 0; side < 2; side++) {
			paddlePositions[side] = paddling[side] ? paddlePositions[side] + PADDLE_STEP : 0.0F;
		}
	}

	public Type getVariant() {
		return type;
	}

	public void setVariant(Type type) {
		this.type = type;
	}

	public void setPaddleState(boolean left, boolean right) {
		paddling[0] = left;
		paddling[1] = right;
	}

	public boolean getPaddleState(int side) {
		return paddling[side];
	}

	/** The paddle's rowing phase in radians, between last tick's and this tick's; 0 while it rests. */
	public float getRowingTime(int side, float partialTick) {
		return paddling[side] ? Mth.lerp(partialTick, paddlePositions[side] - PADDLE_STEP, paddlePositions[side]) : 0.0F;
	}

	/** Bubble columns are not modelled, so the boat never rocks in one. */
	public float getBubbleAngle(float partialTick) {
		return 0.0F;
	}

	/** The first passenger rows when it is living. */
	@Override
	public LivingEntity getControllingPassenger() {
		return getPassengers().isEmpty() || !(getPassengers().get(0) instanceof LivingEntity rower) ? null : rower;
	}

	public enum Type {
		OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, CHERRY, DARK_OAK, MANGROVE, BAMBOO
	}
}
