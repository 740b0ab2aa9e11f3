// Stand-in for Minecraft 1.21.1's LivingEntity: body and head rotation, health and hurt time, equipment and hands,
// item use, arm swing, effects, climbing, sleeping, elytra and spin attack state, and the walk animation.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
	/**
	 * Fixed at 6 ticks here; the game's swing length comes from getCurrentSwingDuration, which
	 * Haste shortens and Mining Fatigue lengthens.
	 */
	private static final int SWING_DURATION = 6;

	public float yBodyRot;
	public float yBodyRotO;
	public float yHeadRot;
	public float yHeadRotO;
	public float xxa;
	public float zza;
	public int hurtTime;
	public int hurtDuration;
	public int deathTime;
	public boolean swinging;
	public InteractionHand swingingArm;
	public int swingTime;
	public float attackAnim;
	public float oAttackAnim;
	public final WalkAnimationState walkAnimation = new WalkAnimationState();
	private float health = 20.0F;
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
	protected ItemStack useItem = ItemStack.EMPTY;
	protected int useItemRemaining;
	private InteractionHand usedHand = InteractionHand.MAIN_HAND;
	private Optional<BlockPos> lastClimbablePos = Optional.empty();
	private Optional<BlockPos> sleepingPos = Optional.empty();
	private boolean fallFlying;
	private int fallFlyTicks;
	private int autoSpinAttackTicks;
	private float swimAmount;
	private float swimAmountO;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
	}

	/** Keeps last tick's values, moves, then advances the swing, hurt and use timers, swim blend and walk animation. */
	@Override
	public void tick() {
		yBodyRotO = yBodyRot;
		yHeadRotO = yHeadRot;
		oAttackAnim = attackAnim;
		swimAmountO = swimAmount;
		super.tick();
		if (swinging && ++swingTime >= SWING_DURATION) {
			swingTime = 0;
			swinging = false;
		} else if (!swinging) {
			swingTime = 0;
		}
		attackAnim = (float) swingTime / SWING_DURATION;
		if (hurtTime > 0) hurtTime--;
		if (!isAlive()) deathTime++;
		if (isUsingItem() && --useItemRemaining <= 0) stopUsingItem();
		if (autoSpinAttackTicks > 0) autoSpinAttackTicks--;
		fallFlyTicks = isFallFlying() ? fallFlyTicks + 1 : 0;
		swimAmount = isVisuallySwimming() ? Math.min(1.0F, swimAmount + 0.09F) : Math.max(0.0F, swimAmount - 0.09F);
		double dx = getX() - xo, dz = getZ() - zo;
		walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
	}

	@Override
	public boolean isAlive() {
		return super.isAlive() && health > 0.0F;
	}

	@Override
	public boolean isPickable() {
		return !isRemoved();
	}

	public float getHealth() {
		return health;
	}

	public void setHealth(float health) {
		this.health = Mth.clamp(health, 0.0F, getMaxHealth());
	}

	/**
	 * A fixed 20 here; the game reads the max health attribute instead.
	 */
	public float getMaxHealth() {
		return 20.0F;
	}

	/** A damage event seen on the client: starts the red hurt flash. */
	public void handleDamageEvent(DamageSource source) {
		hurtDuration = 10;
		hurtTime = hurtDuration;
	}

	@Override
	public float getYHeadRot() {
		return yHeadRot;
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}

	/**
	 * Always 1 here; the game reads the scale attribute.
	 */
	public float getScale() {
		return 1.0F;
	}

	public boolean isBaby() {
		return false;
	}

	public HumanoidArm getMainArm() {
		return HumanoidArm.RIGHT;
	}

	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.EMPTY);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		equipment.put(slot, stack);
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
	}

	public ItemStack getMainHandItem() {
		return getItemInHand(InteractionHand.MAIN_HAND);
	}

	public ItemStack getOffhandItem() {
		return getItemInHand(InteractionHand.OFF_HAND);
	}

	public void startUsingItem(InteractionHand hand) {
		ItemStack stack = getItemInHand(hand);
		if (stack.isEmpty() || isUsingItem()) return;
		useItem = stack;
		useItemRemaining = stack.getUseDuration(this);
		usedHand = hand;
	}

	public void stopUsingItem() {
		useItem = ItemStack.EMPTY;
		useItemRemaining = 0;
	}

	/**
	 * Only stops the use; the game first lets the item act on release, as a bow shoots then.
	 */
	public void releaseUsingItem() {
		stopUsingItem();
	}

	public boolean isUsingItem() {
		return !useItem.isEmpty();
	}

	public ItemStack getUseItem() {
		return useItem;
	}

	public InteractionHand getUsedItemHand() {
		return usedHand;
	}

	public int getUseItemRemainingTicks() {
		return useItemRemaining;
	}

	public int getTicksUsingItem() {
		return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
	}

	/** Starts (or restarts past its middle) the arm swing of the hand. */
	public void swing(InteractionHand hand) {
		if (!swinging || swingTime >= SWING_DURATION / 2 || swingTime < 0) {
			swingTime = -1;
			swinging = true;
			swingingArm = hand;
		}
	}

	public float getAttackAnim(float partialTick) {
		float delta = attackAnim - oAttackAnim;
		if (delta < 0.0F) delta++;
		return oAttackAnim + delta * partialTick;
	}

	public boolean hasEffect(Holder<MobEffect> effect) {
		return activeEffects.containsKey(effect);
	}

	/**
	 * Replaces any effect of the same type and always reports success; the game refuses effects
	 * the entity can't take and merges a new instance with the one already active.
	 */
	public boolean addEffect(MobEffectInstance effect) {
		activeEffects.put(effect.getEffect(), effect);
		return true;
	}

	/** On a climbable block (ladder, vine...) at the feet; remembers its position. */
	public boolean onClimbable() {
		if (isSpectator()) return false;
		BlockPos feet = blockPosition();
		if (!level().getBlockState(feet).is(BlockTags.CLIMBABLE)) return false;
		lastClimbablePos = Optional.of(feet);
		return true;
	}

	public Optional<BlockPos> getLastClimbablePos() {
		return lastClimbablePos;
	}

	public boolean isSleeping() {
		return sleepingPos.isPresent();
	}

	public void startSleeping(BlockPos pos) {
		sleepingPos = Optional.of(pos);
		setPose(Pose.SLEEPING);
	}

	public void stopSleeping() {
		sleepingPos = Optional.empty();
		setPose(Pose.STANDING);
	}

	public boolean isFallFlying() {
		return fallFlying;
	}

	protected void setFallFlying(boolean fallFlying) {
		this.fallFlying = fallFlying;
	}

	public int getFallFlyingTicks() {
		return fallFlyTicks;
	}

	public boolean isAutoSpinAttack() {
		return autoSpinAttackTicks > 0;
	}

	/**
	 * Only the length is kept; damage and the item are ignored, while the game keeps both for hits
	 * during the spin.
	 */
	public void startAutoSpinAttack(int ticks, float damage, ItemStack stack) {
		autoSpinAttackTicks = ticks;
	}

	public float getSwimAmount(float partialTick) {
		return Mth.lerp(partialTick, swimAmountO, swimAmount);
	}
}
