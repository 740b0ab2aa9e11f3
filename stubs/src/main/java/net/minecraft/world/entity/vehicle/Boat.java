// Stand-in for Minecraft 1.21.1's Boat: the wood type, the paddles (state and phase per side), the rower and its seat,
// the rower's movement keys (the boat turns and moves, and rows with the paddles they ask for), and the hit shake.
package net.minecraft.world.entity.vehicle;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Boat extends VehicleEntity {
	private static final float PADDLE_STEP = Mth.PI / 8.0F;
	/** Degrees the boat turns a tick while a turning key is held. */
	private static final float TURN = 2.0F;

	private final boolean[] paddling = new boolean[2];
	private final float[] paddlePositions = new float[2];
	private Type type = Type.OAK;
	private boolean inputLeft;
	private boolean inputRight;
	private boolean inputUp;
	private boolean inputDown;

	public Boat(EntityType<? extends Boat> type, Level level) {
		super(type, level);
	}

	/** Moves, eases the hit shake, and turns each paddle a step while it rows (back to rest when it stops). */
	@Override
	public void tick() {
		if (getControllingPassenger() instanceof Player rower && rower.isLocalPlayer()) controlBoat();
		super.tick();
		if (getHurtTime() > 0) setHurtTime(getHurtTime() - 1);
		if (getDamage() > 0.0F) setDamage(getDamage() - 1.0F);
		for (int side = 0; side < 2; side++) {
			paddlePositions[side] = paddling[side] ? paddlePositions[side] + PADDLE_STEP : 0.0F;
		}
	}

	/** The rower's movement keys, given each tick by the local player riding it. */
	public void setInput(boolean left, boolean right, boolean up, boolean down) {
		inputLeft = left;
		inputRight = right;
		inputUp = up;
		inputDown = down;
	}

	/** Turns with the side keys (its passengers with it), speeds up forward or back, and rows: left key alone the
	 *  right paddle, right key alone the left paddle, forward both. */
	private void controlBoat() {
		float turn = ((inputRight ? 1 : 0) - (inputLeft ? 1 : 0)) * TURN;
		setYRot(getYRot() + turn);
		for (Entity passenger : getPassengers()) {
			passenger.setYRot(passenger.getYRot() + turn);
			if (passenger instanceof LivingEntity living) living.yBodyRot += turn;
		}
		float push = inputUp ? 0.04F : inputDown ? -0.005F : 0.0F;
		float yaw = getYRot() * Mth.DEG_TO_RAD;
		setDeltaMovement(getDeltaMovement().scale(0.9).add(-Mth.sin(yaw) * push, 0.0, Mth.cos(yaw) * push));
		setPaddleState(inputRight && !inputLeft || inputUp, inputLeft && !inputRight || inputUp);
	}

	/** The rower sits a third of the way up (a raft's at 8/9 of its height). */
	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger) {
		return new Vec3(0.0, type == Type.BAMBOO ? getBbHeight() * 8.0F / 9.0F : getBbHeight() / 3.0F, 0.0);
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
