// Stand-in for Minecraft 1.21.1's Player: inventory, abilities, food and experience, main arm, the fishing hook,
// pose-dependent size, its seat on a vehicle, elytra start/stop, attack strength and reach.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
	private final Inventory inventory = new Inventory();
	private final Abilities abilities = new Abilities();
	private final FoodData foodData = new FoodData();
	public int experienceLevel;
	public FishingHook fishing;
	private HumanoidArm mainArm = HumanoidArm.RIGHT;
	protected int attackStrengthTicker;

	protected Player(Level level) {
		super(EntityType.PLAYER, level);
	}

	@Override
	public void tick() {
		attackStrengthTicker++;
		super.tick();
		updatePlayerPose();
	}

	/** Takes the pose the player's state asks for: elytra, sleeping, swimming, spin attack, sneaking, else standing. */
	protected void updatePlayerPose() {
		// There is no room check; Minecraft falls back to crouching or swimming where the chosen
		// pose won't fit.
		Pose pose = isFallFlying() ? Pose.FALL_FLYING : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING
			: isAutoSpinAttack() ? Pose.SPIN_ATTACK : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
		if (pose != getPose()) setPose(pose);
	}

	public Inventory getInventory() {
		return inventory;
	}

	public Abilities getAbilities() {
		return abilities;
	}

	public FoodData getFoodData() {
		return foodData;
	}

	@Override
	public HumanoidArm getMainArm() {
		return mainArm;
	}

	public void setMainArm(HumanoidArm mainArm) {
		this.mainArm = mainArm;
	}

	@Override
	protected EntityDimensions getDimensions(Pose pose) {
		return switch (pose) {
			case CROUCHING -> new EntityDimensions(0.6F, 1.5F, 1.27F);
			case SWIMMING, FALL_FLYING, SPIN_ATTACK -> new EntityDimensions(0.6F, 0.6F, 0.4F);
			case SLEEPING, DYING -> new EntityDimensions(0.2F, 0.2F, 0.2F);
			default -> super.getDimensions(pose);
		};
	}

	/** A player sits 0.6 below its feet on a seat. */
	@Override
	public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
		return new Vec3(0.0, 0.6, 0.0);
	}

	/** Whether this is the client's own player. */
	public boolean isLocalPlayer() {
		return false;
	}

	public void startFallFlying() {
		setFallFlying(true);
	}

	public void stopFallFlying() {
		setFallFlying(false);
	}

	/** The ammunition a projectile weapon would shoot: arrows in the hands or inventory, or a free one in creative. */
	public ItemStack getProjectile(ItemStack weapon) {
		// Only plain arrows count here; Minecraft also takes tipped and spectral arrows, and
		// fireworks for a crossbow.
		if (!(weapon.getItem() instanceof ProjectileWeaponItem)) return ItemStack.EMPTY;
		if (getOffhandItem().is(Items.ARROW)) return getOffhandItem();
		if (getMainHandItem().is(Items.ARROW)) return getMainHandItem();
		for (ItemStack stack : inventory.items) {
			if (stack.is(Items.ARROW)) return stack;
		}
		return abilities.instabuild ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
	}

	/** Ticks since the last attack over the 5-tick recharge of an empty hand, up to 1. */
	public float getAttackStrengthScale(float partialTick) {
		return Mth.clamp((attackStrengthTicker + partialTick) / 5.0F, 0.0F, 1.0F);
	}

	public void resetAttackStrengthTicker() {
		attackStrengthTicker = 0;
	}

	public double blockInteractionRange() {
		return 4.5;
	}

	public double entityInteractionRange() {
		return 3.0;
	}

	public void displayClientMessage(Component message, boolean actionBar) {
	}
}
