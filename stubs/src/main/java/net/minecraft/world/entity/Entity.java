// Stand-in for Minecraft 1.21.1's Entity: position and its previous tick, motion, rotation, pose and size, riding,
// flags, and the fluids around it read from the level. tick() keeps the previous values and moves by the motion.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private static int nextId;

	private final EntityType<?> type;
	private final int id = ++nextId;
	private final Level level;
	private final UUID uuid = UUID.randomUUID();
	private Vec3 position = Vec3.ZERO;
	private Vec3 deltaMovement = Vec3.ZERO;
	public double xo;
	public double yo;
	public double zo;
	public double xOld;
	public double yOld;
	public double zOld;
	private float yRot;
	private float xRot;
	public float yRotO;
	public float xRotO;
	protected boolean onGround;
	public float fallDistance;
	public int tickCount;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();
	private Pose pose = Pose.STANDING;
	private EntityDimensions dimensions;
	private boolean removed;
	private boolean sprinting;
	private boolean shiftKeyDown;
	private boolean swimming;
	private boolean invisible;
	private int remainingFireTicks;
	private int ticksFrozen;
	private int airSupply = 300;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		dimensions = type.getDimensions();
	}

	public void tick() {
		setOldPosAndRot();
		tickCount++;
		if (vehicle != null) {
			Vec3 seat = vehicle.position().add(vehicle.getPassengerAttachmentPoint(this));
			setPos(seat.subtract(getVehicleAttachmentPoint(vehicle)));
		} else {
			// The motion is added as is, through blocks and with no gravity. The game's
			// Entity.tick does not apply motion at all and leaves movement with collisions to
			// move(), called by subclasses.
			setPos(position.add(deltaMovement));
		}
	}

	public void setOldPosAndRot() {
		xo = xOld = position.x;
		yo = yOld = position.y;
		zo = zOld = position.z;
		yRotO = yRot;
		xRotO = xRot;
	}

	public EntityType<?> getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public Level level() {
		return level;
	}

	public void discard() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}

	public boolean isAlive() {
		return !removed;
	}

	public double getX() {
		return position.x;
	}

	public double getY() {
		return position.y;
	}

	public double getZ() {
		return position.z;
	}

	public double getEyeY() {
		return position.y + getEyeHeight();
	}

	public Vec3 position() {
		return position;
	}

	public void setPos(double x, double y, double z) {
		setPos(new Vec3(x, y, z));
	}

	public void setPos(Vec3 position) {
		this.position = position;
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(position);
	}

	public Vec3 getPosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y),
			Mth.lerp(partialTick, zo, position.z));
	}

	public Vec3 getEyePosition() {
		return position.add(0.0, getEyeHeight(), 0.0);
	}

	public Vec3 getEyePosition(float partialTick) {
		return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public void setDeltaMovement(double x, double y, double z) {
		setDeltaMovement(new Vec3(x, y, z));
	}

	public double distanceToSqr(Entity other) {
		return position.distanceToSqr(other.position);
	}

	public double distanceToSqr(Vec3 point) {
		return position.distanceToSqr(point);
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public float getYHeadRot() {
		return 0.0F;
	}

	public float getViewYRot(float partialTick) {
		return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot);
	}

	public float getViewXRot(float partialTick) {
		return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot);
	}

	/** The unit look vector for the view pitch and yaw (yaw 0 looks south, +z). */
	public Vec3 getViewVector(float partialTick) {
		float pitch = getViewXRot(partialTick) * Mth.DEG_TO_RAD;
		float yaw = -getViewYRot(partialTick) * Mth.DEG_TO_RAD;
		float horizontal = Mth.cos(pitch);
		return new Vec3(Mth.sin(yaw) * horizontal, -Mth.sin(pitch), Mth.cos(yaw) * horizontal);
	}

	public boolean onGround() {
		return onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public BlockPos getOnPos() {
		return BlockPos.containing(position.x, position.y - 0.2, position.z);
	}

	public BlockState getBlockStateOn() {
		return level.getBlockState(getOnPos());
	}

	public Pose getPose() {
		return pose;
	}

	public void setPose(Pose pose) {
		this.pose = pose;
		dimensions = getDimensions(pose);
	}

	public boolean hasPose(Pose pose) {
		return this.pose == pose;
	}

	protected EntityDimensions getDimensions(Pose pose) {
		return type.getDimensions();
	}

	public float getBbWidth() {
		return dimensions.width();
	}

	public float getBbHeight() {
		return dimensions.height();
	}

	public float getEyeHeight() {
		return dimensions.eyeHeight();
	}

	public AABB getBoundingBox() {
		double half = getBbWidth() / 2.0;
		return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(),
			position.z + half);
	}

	public boolean isPickable() {
		return false;
	}

	public Entity getVehicle() {
		return vehicle;
	}

	public boolean isPassenger() {
		return vehicle != null;
	}

	public boolean isVehicle() {
		return !passengers.isEmpty();
	}

	public List<Entity> getPassengers() {
		return List.copyOf(passengers);
	}

	public LivingEntity getControllingPassenger() {
		return null;
	}

	/** Where a passenger sits, from this entity's position: three quarters of the way up. */
	protected Vec3 getPassengerAttachmentPoint(Entity passenger) {
		return new Vec3(0.0, getBbHeight() * 0.75, 0.0);
	}

	/** The point of this entity that is put on its vehicle's seat. */
	public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
		return Vec3.ZERO;
	}

	public boolean startRiding(Entity vehicle) {
		// A rider already on a vehicle is refused here, and riding cycles are not checked. The
		// game dismounts the rider first, rejects cycles, and asks canRide and canAddPassenger.
		if (vehicle == this || this.vehicle != null) return false;
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}

	public void stopRiding() {
		if (vehicle == null) return;
		vehicle.passengers.remove(this);
		vehicle = null;
	}

	public boolean isSprinting() {
		return sprinting;
	}

	public void setSprinting(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public void setShiftKeyDown(boolean shiftKeyDown) {
		this.shiftKeyDown = shiftKeyDown;
	}

	public boolean isCrouching() {
		return hasPose(Pose.CROUCHING);
	}

	public boolean isSwimming() {
		return swimming;
	}

	public void setSwimming(boolean swimming) {
		this.swimming = swimming;
	}

	public boolean isVisuallySwimming() {
		return hasPose(Pose.SWIMMING);
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public boolean isInvisibleTo(Player player) {
		// The game also lets a teammate see this entity when their team shows invisible friends,
		// but this stub has no teams.
		return isInvisible() && (player == null || !player.isSpectator());
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isOnFire() {
		// The game also answers false for fire-immune entities.
		return remainingFireTicks > 0;
	}

	public void setRemainingFireTicks(int ticks) {
		remainingFireTicks = ticks;
	}

	public boolean displayFireAnimation() {
		return isOnFire() && !isSpectator();
	}

	public void setTicksFrozen(int ticksFrozen) {
		this.ticksFrozen = ticksFrozen;
	}

	public int getTicksRequiredToFreeze() {
		return 140;
	}

	public float getPercentFrozen() {
		return (float) Math.min(ticksFrozen, getTicksRequiredToFreeze()) / getTicksRequiredToFreeze();
	}

	public boolean isFullyFrozen() {
		return ticksFrozen >= getTicksRequiredToFreeze();
	}

	public int getAirSupply() {
		return airSupply;
	}

	public void setAirSupply(int airSupply) {
		this.airSupply = airSupply;
	}

	public int getMaxAirSupply() {
		return 300;
	}

	/** How far the surface of the tagged fluid rises above the bottom of the box (0 when not touching it). */
	public double getFluidHeight(TagKey<Fluid> tag) {
		// The game caches this per fluid once each tick, while this stub measures it on every
		// call, so the result follows the current box even between ticks.
		AABB box = getBoundingBox().deflate(0.001);
		double height = 0.0;
		for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
			for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
				for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
					BlockPos pos = new BlockPos(x, y, z);
					FluidState fluid = level.getFluidState(pos);
					if (fluid.is(tag)) height = Math.max(height, y + fluid.getHeight(level, pos) - box.minY);
				}
			}
		}
		return height;
	}

	public boolean isInWater() {
		return getFluidHeight(FluidTags.WATER) > 0.0;
	}

	public boolean isInLava() {
		return getFluidHeight(FluidTags.LAVA) > 0.0;
	}

	public boolean isEyeInFluid(TagKey<Fluid> tag) {
		// The game tests a point just below the eye and caches the answer once per tick, while
		// this stub checks the eye height itself on every call.
		double eyeY = getEyeY();
		BlockPos pos = BlockPos.containing(position.x, eyeY, position.z);
		FluidState fluid = level.getFluidState(pos);
		return fluid.is(tag) && eyeY < pos.getY() + fluid.getHeight(level, pos);
	}

	public boolean isUnderWater() {
		return isEyeInFluid(FluidTags.WATER);
	}
}
