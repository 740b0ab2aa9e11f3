/*
 * Holds a mutable snapshot of a player's render-relevant state, filled in place by extract at a
 * partial tick, with defaults in force before the first extract. The live entity is kept only
 * through a weak reference, used by hasPose and appearsGlowing. Both return false before any
 * extract or after the entity is collected. Because the fields are public and overwritten on each
 * extract, a reused instance always reflects the latest player passed in.
 */
package solletro.client;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/** Extracted state consumed by Expressions without retaining the live Minecraft entity. */
public final class PlayerPoseState {
    public int id;
    public double x, y, z;
    /**
     * scale starts at 1 and is replaced by the entity's scale on extract.
     */
    public float ageInTicks, bodyRot, yRot, xRot, scale = 1f, ageScale = 1f;
    public float boundingBoxWidth, boundingBoxHeight, eyeHeight, attackTime, swimAmount;
    public float fallFlyingTimeInTicks, flyingYRot, walkAnimationPos, walkAnimationSpeed;
    public boolean isSpectator, isInvisible, isInvisibleToPlayer, isCrouching, isInWater, isVisuallySwimming;
    public boolean isFallFlying, isPassenger, isUsingItem, isAutoSpinAttack, isFullyFrozen;
    public boolean displayFireAnimation, hasRedOverlay, shouldApplyFlyingYRot, isUpsideDown, isBaby;
    public float deathTime;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public ItemStack rightHandItemStack = ItemStack.EMPTY, leftHandItemStack = ItemStack.EMPTY;
    public PlayerSkin skin;
    /**
     * Starts as an empty reference, so the entity queries below answer false until extract runs.
     */
    private WeakReference<AbstractClientPlayer> player = new WeakReference<>(null);

    public boolean hasPose(Pose pose) {
        AbstractClientPlayer entity = player.get();
        return entity != null && entity.hasPose(pose);
    }

    public boolean appearsGlowing() {
        AbstractClientPlayer entity = player.get();
        return entity != null && Minecraft.getInstance().shouldEntityAppearGlowing(entity);
    }

    /**
     * Quadratic ramp clamped to 0..1. For example, 5 ticks gives 25/100 = 0.25, 10 or more ticks
     * gives 1, and 0 gives 0.
     */
    public float fallFlyingScale() {
        return Mth.clamp(fallFlyingTimeInTicks * fallFlyingTimeInTicks / 100f, 0f, 1f);
    }

    /**
     * Positions are interpolated from the previous tick toward the current one: at partial 0.5
     * with xo 10 and x 12, x becomes 11. The model may be null, in which case the arm poses keep
     * their earlier or default EMPTY values.
     */
    public void extract(AbstractClientPlayer entity, PlayerModel<?> model, float partial) {
        player = new WeakReference<>(entity);
        id = entity.getId();
        x = Mth.lerp(partial, entity.xo, entity.getX());
        y = Mth.lerp(partial, entity.yo, entity.getY());
        z = Mth.lerp(partial, entity.zo, entity.getZ());
        ageInTicks = entity.tickCount + partial;
        bodyRot = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw is stored relative to the body and wrapped to -180..180. A head at 350 over a
        // body at 10 gives 340, which wraps to -20.
        yRot = Mth.wrapDegrees(Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot) - bodyRot);
        xRot = entity.getViewXRot(partial);
        scale = entity.getScale();
        boundingBoxWidth = entity.getBbWidth();
        boundingBoxHeight = entity.getBbHeight();
        eyeHeight = entity.getEyeHeight();
        isSpectator = entity.isSpectator();
        isInvisible = entity.isInvisible();
        // Invisibility is judged from the viewpoint of the local client player.
        isInvisibleToPlayer = entity.isInvisibleTo(Minecraft.getInstance().player);
        isCrouching = entity.isCrouching();
        isInWater = entity.isInWater();
        isVisuallySwimming = entity.isVisuallySwimming();
        isFallFlying = entity.isFallFlying();
        isPassenger = entity.isPassenger();
        isUsingItem = entity.isUsingItem();
        isAutoSpinAttack = entity.isAutoSpinAttack();
        isFullyFrozen = entity.isFullyFrozen();
        displayFireAnimation = entity.displayFireAnimation();
        deathTime = entity.deathTime;
        // The red tint applies while the entity is hurt or dying.
        hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        mainArm = entity.getMainArm();
        useItemHand = entity.getUsedItemHand();
        // The hand items are mapped by the main arm. For a left-handed player, the main-hand item
        // lands on the left and the offhand item on the right.
        rightHandItemStack = mainArm == HumanoidArm.RIGHT ? entity.getMainHandItem() : entity.getOffhandItem();
        leftHandItemStack = mainArm == HumanoidArm.LEFT ? entity.getMainHandItem() : entity.getOffhandItem();
        skin = entity.getSkin();
        attackTime = entity.getAttackAnim(partial);
        swimAmount = entity.getSwimAmount(partial);
        // The partial fraction is added to whole ticks so that fallFlyingScale ramps smoothly
        // between ticks.
        fallFlyingTimeInTicks = entity.getFallFlyingTicks() + partial;
        walkAnimationPos = entity.walkAnimation.position(partial);
        walkAnimationSpeed = entity.walkAnimation.speed(partial);
        isBaby = entity.isBaby();
        if (model != null) {
            rightArmPose = model.rightArmPose;
            leftArmPose = model.leftArmPose;
        }
    }
}
