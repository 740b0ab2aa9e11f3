package solletro.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import solletro.client.PlayerPoseState;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.compat.TouchMotionBridge;
import solletro.client.map.MapViewState;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.PlayerModelRoot;

/**
 * State and tuning values for character locomotion animation, along with the
 * water-entry and fall variants and the attack-combo sequencer.
 * <p>
 * Owns per-player locomotion state and applies the chosen clip.
 * <p>
 * Raises idle and movement into a single smooth player-pose signal.
 */
public final class LocomotionController {

    private enum WaterEntryVariant {
        NONE, DIVE, CANNONBALL, BELLY_FLOP
    }

    private enum FallVariant {
        NONE, NORMAL, FREE_FALL, EFFECT
    }

    /** Cycles through an attack sequence, restarting on a new item or after a pause. */
    private static final class AttackCombo {
        private static final int RESET_AFTER_IDLE_TICKS = 20;

        private Item item;
        private int nextIndex;
        private int lastTriggerTick = Integer.MIN_VALUE;

        private HandedClip next(ItemStack stack, List<AnimationLibrary.HandedAnimation> sequence, int tick) {
            if (sequence == null || sequence.isEmpty()) {
                return new HandedClip(null, false);
            }
            Item requestedItem = stack != null && !stack.isEmpty() ? stack.getItem() : Items.AIR;
            // Restart the combo when the held item changes or after a pause between attacks.
            if (item != requestedItem || tick - lastTriggerTick > RESET_AFTER_IDLE_TICKS) {
                item = requestedItem;
                nextIndex = 0;
            }
            AnimationLibrary.HandedAnimation selected = sequence.get(nextIndex % sequence.size());
            nextIndex = (nextIndex + 1) % sequence.size();
            lastTriggerTick = tick;
            return new HandedClip(selected.clip(), selected.mirror());
        }
    }

    private final MotionSignals signals = new MotionSignals();
    private final MotionEventRecorder motionEvents = new MotionEventRecorder(signals);
    private final TurnInPlaceController turnInPlace = new TurnInPlaceController();
    private final TurnLeanController turnLean = new TurnLeanController();
    private final DirectionChangeController directionChange = new DirectionChangeController();
    private boolean turnCompatible;
    private boolean turnStationary;
    private boolean turnAction;
    private boolean turnUpperAllowed = true;
    private TurnInPlaceController.Settings turnSettings =
            new TurnInPlaceController.Settings(false, 45.0F, 2.0F, 0.12F,
                    TurnInPlaceController.Mode.STEPS, 45.0F, 75.0F, null, null, null);

    private static final float TICK_SECONDS = 0.05F;
    private static final float MOVEMENT_EPSILON = 0.0125F;
    private static final float GROUND_RESPONSE = 9.0F;
    private static final float DIRECTION_RESPONSE = 8.0F;
    private static final float LANDING_LOCOMOTION_RESPONSE = 5.0F;
    private static final float JUMP_BLEND_IN_RATE = 6.0F;
    private static final float LANDING_BLEND_IN_RATE = 4.0F;
    private static final float LANDING_BLEND_OUT_RATE = 4.0F;
    private static final float MOVING_JUMP_BLEND_RATE = 10.0F;
    private static final float MOVING_LANDING_BLEND_RATE = 8.0F;
    private static final float FENCE_BLEND_IN_RATE = 8.0F;
    private static final float FENCE_BLEND_OUT_RATE = 4.0F;
    private static final float CREATIVE_FLY_BLEND_IN_RATE = 6.0F;
    private static final float CREATIVE_FLY_BLEND_OUT_RATE = 4.0F;
    private static final float CLIMB_BLEND_IN_RATE = 7.0F;
    private static final float CLIMB_BLEND_OUT_RATE = 5.0F;
    private static final float CLIMB_VERTICAL_EPSILON = 0.003F;
    private static final float FALLING_VERTICAL_EPSILON = 0.05F;
    private static final float FALLING_TRIGGER_DISTANCE = 5.0F;
    private static final float FREE_FALL_TRIGGER_DISTANCE = 7.0F;
    private static final float FREE_FALL_TRIGGER_VELOCITY = 0.72F;
    private static final float FALL_EFFECT_TRIGGER_DISTANCE = 13.0F;
    private static final float FALL_EFFECT_TRIGGER_VELOCITY = 1.05F;
    private static final float FALLING_BLEND_IN_RATE = 1.2F;
    private static final float FALLING_BLEND_OUT_RATE = 3.0F;
    private static final float DIVE_LAUNCH_JUMP_INFLUENCE = 0.15F;
    private static final float SWIM_BLEND_IN_RATE = 5.0F;
    private static final float SWIM_BLEND_OUT_RATE = 5.0F;
    private static final float WATER_ENTRY_BLEND_SECONDS = 0.45F;
    private static final float DIVE_TO_SWIM_BLEND_SECONDS = 0.6F;
    private static final float HEAD_LOCK_SECONDS = 0.15F;
    private static final float HEAD_RETURN_SECONDS = 0.4F;
    private static final float SWIM_VERTICAL_EPSILON = 0.025F;
    private static final float SWIM_VERTICAL_TILT = 30.8F;
    private static final float SWIM_TILT_RESPONSE = 5.0F;
    private static final float ELYTRA_SPEED_RESPONSE = 4.5F;
    private static final float ELYTRA_BANK_DEGREES = 30.0F;
    private static final float ELYTRA_BANK_SENSITIVITY = 5.0F;
    private static final float ELYTRA_BANK_RESPONSE = 5.0F;
    private static final float CREATIVE_FLY_TILT_RESPONSE = 5.5F;
    private static final float CREATIVE_FLY_FORWARD_TILT = 18.0F;
    private static final float CREATIVE_FLY_BACKWARD_TILT = 14.0F;
    private static final float CREATIVE_FLY_SIDE_TILT = 16.0F;
    private static final float CREATIVE_FLY_FAST_TILT = 35.0F;
    private static final float ACTION_BLEND_IN_RATE = 8.0F;
    private static final float ACTION_BLEND_OUT_RATE = 6.0F;
    private static final float MINING_PLAYBACK_RATE = 1.0F;
    private static final float CONSUME_ARM_LOCOMOTION_RETAIN = 0.2F;
    private static final float MINING_ARM_LOCOMOTION_RETAIN = 0.15F;
    private static final float SWIM_ATTACK_ARM_LOCOMOTION_RETAIN = 0.2F;
    private static final float STATE_TRANSITION_RATE = 6.0F;
    private static final float LANDING_OUTRO_SECONDS = 0.20833333F;
    private static final float ACTION_OUTRO_SECONDS = 0.33333334F;
    private static final float HAND_IN_POSE_HANDOFF_PROGRESS = 0.70F;
    private static final float RETRIGGER_PROGRESS_PERCENT = 50.0F;
    private static final float ACTION_PLAYBACK_MULTIPLIER = 1.0F;
    private static final float RUN_STOP_MINIMUM_SPEED = 0.08F;
    private static final float RUN_STOP_WALK_SPEED = 0.055F;
    private static final float RUN_STOP_LOCOMOTION_RETURN_RESPONSE = 8.0F;
    private static final float RARE_RUN_CHANCE = 0.125F;

    private float previousMotion;
    private float motion;
    private float previousForward;
    private float forward;
    private float previousBackward;
    private float backward;
    private float previousLeft;
    private float left;
    private float previousRight;
    private float right;
    private float previousSprint;
    private float sprint;
    private float previousWalkStrength;
    private float walkStrength;
    private float previousGaitAmplitude = 1.0F;
    private float gaitAmplitude = 1.0F;
    private float previousBlockingStrideScale = 1.0F;
    private float blockingStrideScale = 1.0F;
    private boolean landingAdditive;
    private boolean earlyJumpLanding;
    private float landingAmplitude = 1.0F;
    private float fallingBlendInResponse = FALLING_BLEND_IN_RATE;
    private float previousLandingLocomotion;
    private float landingLocomotion;
    private float landingStrength = 1.0F;
    private float previousRunStopLocomotion;
    private float runStopLocomotion;
    private float previousPhase;
    private float phase;
    private float previousIdlePhase;
    private float idlePhase;
    private float previousStrideDistance;
    private float strideDistance;
    private float previousFlyIdlePhase;
    private float flyIdlePhase;
    private float previousCrawlPhase;
    private float crawlPhase;
    private float previousCrawlForward;
    private float crawlForward;
    private float previousCrawlBackward;
    private float crawlBackward;
    private float previousCrawlLeft;
    private float crawlLeft;
    private float previousCrawlRight;
    private float crawlRight;
    private float previousCrawlSpeed;
    private float crawlSpeed;
    private boolean initialized;
    private boolean previousGrounded;
    private int airborneTicks;
    private boolean nextHopRight = true;
    private String jumpFamily = "jump_";
    private float previousHeadAim = 1.0F;
    private float headAim = 1.0F;
    private float jumpAirHold = Float.POSITIVE_INFINITY;
    private boolean alignmentActive;
    private boolean creativeFlying;
    private boolean climbing;
    private boolean crawling;
    private boolean falling;
    private FallVariant fallVariant = FallVariant.NONE;
    private float airborneFallDistance;
    private float airbornePeakDownSpeed;
    private float projectedLandingDistance;
    private boolean previousRawSprinting;
    private boolean previousMovementInput;
    private boolean previousSprintKeyDown;
    private boolean sprintRunLatched;
    private boolean sprintStopConsumed;
    private int sprintSequence;
    private boolean nextRunStartRight = true;
    private boolean rareRunActive;
    private float previousSprintElapsed;
    private float sprintElapsed;
    private boolean runStageTransitionConsumed;
    private boolean diving;
    private boolean diveLanding;
    private boolean swimming;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private AnimationLibrary.Clip waterEntryHold;
    private WaterEntryVariant waterEntryVariant = WaterEntryVariant.NONE;
    private boolean lavaDiving;
    private boolean lavaDiveContact;
    private boolean elytraFlying;
    private boolean passengerAnimating;
    private int activePassengerRule = -1;
    private float previousPassengerMoving;
    private float passengerMoving;
    private Entity activePassengerVehicle;
    private float passengerRiderVerticalOffset;
    private float passengerRootVerticalOrigin;
    private float passengerIdleStrength = 1.0F;
    private float previousHoldWeight;
    private float holdWeight;
    private float previousTuckWeight;
    private float tuckWeight;
    private float seatBack;
    private boolean holdingRim;
    private float previousCartYaw;
    private float cartYaw;
    private float previousElytraHighSpeed;
    private float elytraHighSpeed;
    private float previousElytraBank;
    private float elytraBank;
    private float lastElytraYaw;
    private boolean elytraYawInitialized;
    private boolean previousInWater;
    private boolean fluidExitAirborneLock;
    private boolean waterEntryProbeDetected;
    private boolean lavaEntryProbeDetected;
    private float waterEntryProjectedDistance;
    private float lavaEntryProjectedDistance;
    private int waterDiveTraversalGraceTicks;
    private boolean waterDiveAirAvailable;
    private boolean waterDiveAlternateAirAvailable;
    private boolean fastCreativeFlying;
    private float previousAlignmentPhase;
    private float alignmentPhase;
    private float previousFlyPitch;
    private float flyPitch;
    private float previousFlyRoll;
    private float flyRoll;
    private float previousSwimPitch;
    private float swimPitch;
    private final SwimSurfaceAlignment swimAlignment = new SwimSurfaceAlignment();
    private final ElytraFlightAlignment elytraAlignment = new ElytraFlightAlignment();
    private boolean shallowWaterLatched;
    private boolean surfaceSwimmingLatched;
    private boolean swimmingAtSurface;
    private boolean swimmingSubmerged;
    private double latchedWaterSurfaceY = Double.NaN;
    private boolean previousAttackDown;
    private boolean previousSwinging;
    private int previousSwingTime;
    private boolean heldItemInitialized;
    private Item previousHeldItem;
    private Item previousOffhandItem;
    private int previousSelectedSlot = -1;
    private int forcedSwitchGraceTicks;
    private boolean crossbowChargingState;
    private boolean crossbowChargeIdleActive;
    private boolean crossbowHeldLeft;
    private boolean crossbowShootLeft;
    private boolean spearUsingState;
    private int spearChargeTicks;
    private boolean spearChargeLeft;
    private boolean spearAttackLeft;
    private boolean tridentUsingState;
    private int tridentChargeTicks;
    private boolean tridentChargeLeft;
    private boolean tridentAttackLeft;
    private boolean heldItemPoseMirrored;
    private boolean heldItemPoseLeft;
    private ItemStack heldItemPoseStack = ItemStack.EMPTY;
    private ItemStack mainHandOverlayStack = ItemStack.EMPTY;
    private boolean mainHandOverlayLeft;
    private boolean itemIdleMirrored;
    private boolean itemIdleLeft;
    private ItemStack itemIdleStack = ItemStack.EMPTY;
    private boolean handInLeft;
    private Item timedPoseItem;
    private float timedPoseRemainingSeconds = -1.0F;
    private String useItemWaistBlend = "";
    private AnimationLibrary.LocomotionInfluence heldPoseLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.65F, 0.75F, 0.65F);
    private AnimationLibrary.LocomotionInfluence itemIdleLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1.0F, 1.0F, 1.0F);
    private float fenceBalanceInfluence = 1.0F;
    private AnimationLibrary.LocomotionInfluence miningLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.15F, 0.15F, 0.2F);
    private AnimationLibrary.LocomotionInfluence attackLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1.0F, 1.0F, 1.0F);
    private AnimationLibrary.LocomotionInfluence useItemLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1.0F, 1.0F, 1.0F);
    private AnimationLibrary.LocomotionInfluence crossbowLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.05F, 0.05F, 0.1F);
    private AnimationLibrary.LocomotionInfluence spearLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.05F, 0.05F, 0.1F);
    private AnimationLibrary.LocomotionInfluence tridentLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.05F, 0.05F, 0.1F);
    private AnimationLibrary.LocomotionInfluence equipLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.5F, 0.6F, 0.65F);
    private AnimationLibrary.LocomotionInfluence mapViewLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1.0F, 1.0F, 1.0F);
    private AnimationLibrary.LocomotionInfluence coldLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1.0F, 1.0F, 1.0F);
    private boolean handInMirrored;
    private boolean miningMirrored;
    private boolean toolSwingMirrored;
    private boolean punchMirrored;
    private boolean handInOwnsPose = true;
    private boolean useItemActionMirrored;
    private boolean throwableThrowMirrored;
    private boolean throwableThrowLeft;
    private final AttackCombo attackCombo = new AttackCombo();
    private int pendingPrimaryActions;
    private int pendingPrimaryActionTicks;
    private boolean pendingPrimaryBlockTarget;
    private float pendingPrimaryAttackStrength;
    private boolean pendingPrimaryOnGround;
    private double pendingPrimaryFallDistance;
    private boolean pendingUseItem;
    private int pendingUseItemTicks;
    private InteractionHand pendingUseHand = InteractionHand.MAIN_HAND;
    private ItemStack pendingUseStack = ItemStack.EMPTY;
    private String pendingUseEvent = "use";
    private final ItemSequenceController itemSequence = new ItemSequenceController();
    private final ItemUseController itemUse = new ItemUseController();
    private final RidingActionController ridingActions = new RidingActionController();
    private boolean ridingPassenger;
    private final WorldInteractionController worldInteraction = new WorldInteractionController();
    private boolean armorInitialized;
    private boolean coldLatched;
    private int activeBiomeRule = -1;
    private float biomeEventCooldown;
    private String activeBiomePoseLayer = "fullbody";
    private String activeBiomeEventLayer = "upperbody";
    private AnimationLibrary.Clip activeBiomePoseClip;
    private int musicScanCooldown;
    private boolean musicNearby;
    private boolean musicMirrored;
    private float ambientStillSeconds;
    private float musicMovementSeconds;
    private int musicJumpCount;
    private int musicAttackCount;
    private int musicMiningCount;
    private boolean previousMusicMiningBlock;
    private boolean musicStopping;
    private int lastGreetingVariant = -1;
    private int lastIdleEventVariant = -1;
    private float idleEventCooldown;
    private boolean idleEventCooldownInitialized;
    private Item previousHelmet;
    private Item previousChestplate;
    private Item previousLeggings;
    private Item previousBoots;

    private final OneShotLayer jump = new OneShotLayer(JUMP_BLEND_IN_RATE, 6.0F, 0.0F, 0.0F);
    private final OneShotLayer landing = new OneShotLayer(LANDING_BLEND_IN_RATE,
            LANDING_BLEND_OUT_RATE, 0.0F, LANDING_OUTRO_SECONDS);
    private final CrouchSequenceController crouch = new CrouchSequenceController();
    private final HoldLayer fence = new HoldLayer(FENCE_BLEND_IN_RATE, FENCE_BLEND_OUT_RATE);
    private final HoldLayer walkOnWater =
            new HoldLayer(FENCE_BLEND_IN_RATE, FENCE_BLEND_OUT_RATE);
    private final HoldLayer creativeFly =
            new HoldLayer(CREATIVE_FLY_BLEND_IN_RATE, CREATIVE_FLY_BLEND_OUT_RATE);
    private final ClimbLayer climb =
            new ClimbLayer(CLIMB_BLEND_IN_RATE, CLIMB_BLEND_OUT_RATE);
    private final LoopLayer fallingLayer = new LoopLayer(FALLING_BLEND_IN_RATE,
            FALLING_BLEND_OUT_RATE, 1.0F, false);
    private final LoopLayer fallEffectLayer = new LoopLayer(FALLING_BLEND_IN_RATE,
            FALLING_BLEND_OUT_RATE, 1.0F, false);
    private final HoldLayer divingIn = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer waterDivePose =
            new OneShotLayer(8.0F, 6.0F, 0.0F, 0.0F);
    private final LoopLayer waterDiveLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer waterDiveAirLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private float waterDiveAirSeconds;
    private boolean waterDiveSneakChosen;
    private final SwimLayer swim =
            new SwimLayer(SWIM_BLEND_IN_RATE, SWIM_BLEND_OUT_RATE);
    private final HoldLayer lavaDivePose = new HoldLayer(8.0F, 6.0F);
    private final LoopLayer lavaDiveAirEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer lavaDiveContactEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer elytraNormal = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer elytraHighSpeedLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final HoldLayer elytraRotate = new HoldLayer(ELYTRA_ROTATE_BLEND_IN_RATE, ELYTRA_ROTATE_BLEND_OUT_RATE);
    private final HoldLayer elytraHoldFirework = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer elytraUseFirework =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE, 0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer punch =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer toolSwing =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer swordAttack =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer useItemAction =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer throwableThrow =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer hurt =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer handIn =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer itemSwitch =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer itemChangeLeft =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer itemChangeRight =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final OneShotLayer crossbowCharge =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE, 0.0F, 0.0F);
    private final HoldLayer crossbowChargeIdle =
            new HoldLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE);
    private final LoopLayer crossbowIdle =
            new LoopLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE, 1.0F, false);
    private final LoopLayer crossbowCharged =
            new LoopLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE, 1.0F, false);
    private final OneShotLayer crossbowShoot =
            new OneShotLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                    0.0F, ACTION_OUTRO_SECONDS);
    private final HoldLayer spearCharge =
            new HoldLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE);
    private final HoldLayer tridentCharge =
            new HoldLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE);
    private final HoldLayer spyglassUse =
            new HoldLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE);
    private final HoldLayer shieldPose =
            new HoldLayer(ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE);
    private final ShieldReactionController shieldReaction = new ShieldReactionController();
    private ItemStack lastBlockingShield = ItemStack.EMPTY;
    private HumanoidArm lastBlockingArm = HumanoidArm.RIGHT;
    private int lastBlockingTick = Integer.MIN_VALUE;
    private boolean shieldPoseLeft;

        public void queueShieldReaction(AbstractClientPlayer player, boolean broken) {
                ItemStack stack = player.getUseItem();
                HumanoidArm arm = player.getUsedItemHand() == InteractionHand.MAIN_HAND
                                ? player.getMainArm() : player.getMainArm().getOpposite();
                if (!stack.is(Items.SHIELD)) {
                        // Fall back to a shield that was blocking within the last 5 ticks,
                        // then to whichever hand holds a shield.
                        if (!lastBlockingShield.isEmpty()
                                        && player.tickCount - lastBlockingTick >= 0
                                        && player.tickCount - lastBlockingTick <= 5) {
                                stack = lastBlockingShield;
                                arm = lastBlockingArm;
                        } else if (player.getOffhandItem().is(Items.SHIELD)) {
                                stack = player.getOffhandItem();
                                arm = player.getMainArm().getOpposite();
                        } else {
                                stack = player.getMainHandItem();
                                arm = player.getMainArm();
                        }
                }
                if (stack.is(Items.SHIELD)) {
                        shieldReaction.queue(stack, arm, broken);
                }
        }
        private final OneShotLayer spearAttack = new OneShotLayer(
                        ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                        0.0f, ACTION_OUTRO_SECONDS);

        private final OneShotLayer tridentAttack = new OneShotLayer(
                        ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                        0.0f, ACTION_OUTRO_SECONDS);
        private final LoopLayer heldItemPose = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer itemIdle = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer waistBlend = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer mapViewPose = new LoopLayer(
                        4.5f, 3.2f,
                        1.0f, false);
        private boolean mapViewPoseMirrored;
        private final OneShotLayer armorHelmet = new OneShotLayer(
                        ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                        0.0f, ACTION_OUTRO_SECONDS);
        private final OneShotLayer armorIn = new OneShotLayer(
                        ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                        0.0f, ACTION_OUTRO_SECONDS);
        private final OneShotLayer cold = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.0f);
        private final LoopLayer biomePose = new LoopLayer(
                        4.0f, 3.0f,
                        1.0f, false);
        private final OneShotLayer biomeEvent = new OneShotLayer(
                        8.0f, 6.0f,
                        0.0f, 0.0f);
        private final LoopLayer musicListening = new LoopLayer(
                        2.5f, 2.0f, 1.0f, false);
        // Greeting emote, played once.
        private final OneShotLayer greeting = new OneShotLayer(
                        GREETING_BLEND_IN_RATE, GREETING_BLEND_OUT_RATE,
                        0.0f, GREETING_OUTRO_SECONDS);
        private final OneShotLayer idleEvent = new OneShotLayer(
                        ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                        0.0f, ACTION_OUTRO_SECONDS);
        private final OneShotLayer panelClip = new OneShotLayer(
                        ACTION_BLEND_IN_RATE, ACTION_BLEND_OUT_RATE,
                        0.0f, ACTION_OUTRO_SECONDS);
        private boolean panelClipMirrored;

        private final OneShotLayer runStop = new OneShotLayer(
                        6.0f, 5.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer runStart = new OneShotLayer(
                        6.0f, 5.0f,
                        0.0f, 0.33333334f);
        private final OneShotLayer runStageTransition = new OneShotLayer(
                        6.0f, 5.0f,
                        0.0f, 0.33333334f);
        private final LoopLayer statusIdle = new LoopLayer(
                        STATUS_BLEND_IN_RATE, STATUS_BLEND_OUT_RATE, 1.0f, false);
        private final LoopLayer passengerPose = new LoopLayer(
                        5.0f, 4.0f,
                        1.0f, false);
        private final LoopLayer passengerIdle = new LoopLayer(
                        5.0f, 4.0f,
                        1.0f, false);
        private final LoopLayer passengerFast = new LoopLayer(
                        5.0f, 4.0f,
                        1.0f, false);
        private final LoopLayer mining = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, true);
        private final LoopLayer eating = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private final LoopLayer drinking = new LoopLayer(
                        8.0f, 6.0f,
                        1.0f, false);
        private boolean eatingLeft;
        private boolean drinkingLeft;
        private final PoseTransition stateTransition = new PoseTransition(STATE_TRANSITION_RATE);
        private final ClipSequencePlayer crossbowVisual = new ClipSequencePlayer();
        private String crossbowVisualPhase = "";
        private long crossbowVisualCycle;
        private final PoseTransition fallingTransition = new PoseTransition(FALLING_BLEND_IN_RATE);
        private final Map<String, Pose> lastRenderedPoses = new HashMap<>();
        // Face bone offsets written by poseFace(); faceBones() treats them as stale after 250 ms.
        private long faceBonesAt;
        private final Map<String, float[]> faceBones = new HashMap<>();
        private boolean handsInitialized;
        private boolean previousMainOccupied;
        private boolean previousOffOccupied;
        private final Map<String, DeclarativeBlendState> declarativeBlends = new HashMap<>();
        private final Map<String, Double> expressionVariables = new HashMap<>();
        private final Map<String, Boolean> expressionBooleanVariables = new HashMap<>();
        private AnimationExpression.Context expressionContext = AnimationExpression.EMPTY;
        private AnimationLibrary activeAnimationLibrary;

        private final OneShotLayer[] turnOwnedActions = {
                        punch, toolSwing, swordAttack, useItemAction, throwableThrow, hurt,
                        handIn, itemSwitch, itemChangeLeft, itemChangeRight, crossbowCharge,
                        crossbowShoot, spearAttack, tridentAttack, armorHelmet, armorIn,
                        greeting, runStart, runStop, runStageTransition
        };
        private final LoopLayer[] turnOwnedLoops = { mining, eating, drinking };
        private final HoldLayer[] turnOwnedHolds = {
                        spearCharge, tridentCharge, crossbowChargeIdle, shieldPose, spyglassUse
        };

        public MotionSignals signals() {
                return signals;
        }

        public void noteHit(boolean sourceInFront) {
                motionEvents.hurt(sourceInFront);
        }

        public void triggerHurt(AnimationLibrary animations, boolean sourceInFront) {
                if (animations == null || elytraFlying || creativeFlying || climbing) return;
                AnimationLibrary.Clip clip = animations.action(sourceInFront ? "hurt_backward" : "hurt_forward");
                if (clip == null) {
                        clip = animations.action(sourceInFront ? "hurt_forward" : "hurt_backward");
                }
                if (clip == null) return;
                stateTransition.capture(lastRenderedPoses);
                hurt.start(clip);
        }
        public void triggerCrossbowShoot(AnimationLibrary animations, AbstractClientPlayer player, InteractionHand hand) {
                if (animations == null || player == null || hand == null) return;
                motionEvents.shot();
                ItemStack stack = player.getItemInHand(hand);
                if (!(stack.getItem() instanceof CrossbowItem)) {
                        return;
                }
                if (player.isPassenger()) {
                        ridingActions.trigger(animations, stack, "crossbow_shoot",
                                        visualArm(player, hand) == HumanoidArm.LEFT, false);
                        return;
                }
                AnimationLibrary.Clip clip = handedClip(animations, stack, "crossbow_shoot", visualArm(player, hand)).clip();
                if (clip == null) return;
                crossbowShootLeft = visualArm(player, hand) == HumanoidArm.LEFT;
                crossbowCharge.cancel();
                crossbowChargeIdle.cancel();
                crossbowChargeIdleActive = false;
                crossbowShoot.start(clip);
        }

        public void queuePrimaryAction(
                        boolean blockTarget,
                        float attackStrength,
                        int presses,
                        boolean onGround,
                        double fallDistance
        ) {
                if (externalAttack) return;
                pendingPrimaryActions = 1;
                pendingPrimaryActionTicks = 0;
                pendingPrimaryBlockTarget = blockTarget;
                pendingPrimaryAttackStrength = Mth.clamp(attackStrength, 0.0f, 1.0f);
                pendingPrimaryOnGround = onGround;
                pendingPrimaryFallDistance = fallDistance;
        }

        public void queueUseItem(
                        InteractionHand hand,
                        ItemStack stack,
                        int presses,
                        String event
        ) {
                pendingUseItem = true;
                pendingUseItemTicks = 0;
                pendingUseHand = hand == null ? InteractionHand.MAIN_HAND : hand;
                pendingUseStack = stack == null ? ItemStack.EMPTY : stack.copy();
                pendingUseEvent = event == null ? "use" : event;
                motionEvents.use(pendingUseStack, pendingUseEvent);
        }

        private int panelMoments = -1;

        private boolean externalAttack;

        /**
         * While active, queued primary actions are ignored. Activating it drops
         * the pending primary action, cancels the attack and mining layers and
         * clears item-use, item-sequence and riding actions.
         */
        public void setExternalAttack(boolean active) {
                externalAttack = active;
                if (!active) return;
                consumePrimaryAction();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                spearAttack.cancel();
                tridentAttack.cancel();
                mining.cancel();
                itemUse.clear();
                itemSequence.suspend();
                ridingActions.clear();
        }

    public void tick(
            AbstractClientPlayer player,
            AnimationLibrary animations,
            boolean startAlignment,
            boolean itemSlotPressed,
            boolean fireworkUsed,
            String localEmoteId
    ) {
        turnAction = false;
        turnStationary = false;
        turnCompatible = false;
        boolean previousUnderwater = previousInWater;
        boolean underwater = player != null && player.isInWater();
        boolean inLava = player != null && player.isInLava();
        previousInWater = underwater;
        if (player == null || animations == null || !canAnimate(player)) {
            ridingActions.clear();
            ridingPassenger = false;
            cancelFluidStates();
            cancelPassengerLayers();
            fadeToNeutral();
            return;
        }
        activeAnimationLibrary = animations;
        signals.begin(player.tickCount);
        motionEvents.tick(player);
        swimAlignment.prepareEyeHeight(player.getEyeHeight());
        boolean mainHandOccupied = !player.getMainHandItem().isEmpty();
        boolean offHandOccupied = !player.getOffhandItem().isEmpty();
        if (handsInitialized && (mainHandOccupied != previousMainOccupied
                || offHandOccupied != previousOffOccupied)) {
            stateTransition.capture(lastRenderedPoses);
        }
        handsInitialized = true;
        previousMainOccupied = mainHandOccupied;
        previousOffOccupied = offHandOccupied;
        AnimationLibrary.PassengerAnimation passenger = player.isPassenger()
                ? animations.passengerAnimation(player.getVehicle()) : null;
        if (player.isPassenger()) {
            cancelFluidStates();
            ridingPassenger = true;
            tickRidingActions(player, animations);
        }
        if (passenger != null) {
            if (!passengerAnimating || activePassengerRule != passenger.ruleId()) {
                stateTransition.capture(lastRenderedPoses);
                fadeToNeutral();
                cancelPassengerLayers();
                passengerAnimating = true;
                activePassengerRule = passenger.ruleId();
            }
            tickPassenger(player, passenger);
            tickVehicleHold(player);
            return;
        }
        if (player.isPassenger()) {
            passengerAnimating = false;
            activePassengerRule = -1;
            cancelPassengerLayers();
            fadeToNeutral();
            return;
        }
        if (passengerAnimating) {
            stateTransition.capture(lastRenderedPoses);
            passengerAnimating = false;
            activePassengerRule = -1;
            cancelPassengerLayers();
        }
        if (ridingPassenger) {
            ridingActions.clear();
            ridingPassenger = false;
        }
        if (startAlignment) {
            alignmentActive = animations.action(
                    "alignment") != null;
            alignmentPhase = 0.0F;
            previousAlignmentPhase = 0.0F;
            jump.cancel();
            landing.cancel();
            crouch.cancel();
            fence.cancel();
            creativeFly.cancel();
            climb.cancel();
            fallingLayer.cancel();
            fallEffectLayer.cancel();
            divingIn.cancel();
            waterDivePose.cancel();
            waterDiveLoop.cancel();
            waterDiveAirLoop.cancel();
            swim.cancel();
            lavaDivePose.cancel();
            lavaDiveAirEffect.cancel();
            lavaDiveContactEffect.cancel();
            creativeFlying = false;
            climbing = false;
            crawling = false;
            falling = false;
            fallVariant = FallVariant.NONE;
            diving = false;
            diveLanding = false;
            swimming = false;
            waterDiveContact = false;
            waterDiveLooping = false;
            waterEntryVariant = WaterEntryVariant.NONE;
            lavaDiving = false;
            lavaDiveContact = false;
            elytraFlying = false;
            cancelElytraLayers();
            fastCreativeFlying = false;
            flyPitch = 0.0F;
            previousFlyPitch = 0.0F;
            flyRoll = 0.0F;
            previousFlyRoll = 0.0F;
            punch.cancel();
            toolSwing.cancel();
            swordAttack.cancel();
            tridentAttack.cancel();
            useItemAction.cancel();
            hurt.cancel();
            handIn.cancel();
            itemSwitch.cancel();
            cancelAdvancedHandActions();
            armorHelmet.cancel();
            armorIn.cancel();
            mining.cancel();
            eating.cancel();
            drinking.cancel();
            musicListening.cancel();
            musicStopping = false;
            greeting.cancel();
            idleEvent.cancel();
            stateTransition.cancel();
        }
        if (alignmentActive) {
            previousAlignmentPhase = alignmentPhase;
            AnimationLibrary.Clip alignment = animations.action(
                    "alignment");
            float length = alignment == null ? 1.0F : alignment.length();
            alignmentPhase = Math.min(1.0F,
                    alignmentPhase + TICK_SECONDS / length);
            previousGrounded = player.onGround();
            airborneTicks = previousGrounded ? 0
                    : airborneTicks + 1;
            if (previousAlignmentPhase >= 0.9999F) {
                alignmentActive = false;
                alignmentPhase = 0.0F;
                previousAlignmentPhase = 0.0F;
            } else {
                return;
            }
        }
        Vec3 motion = ClientPlayerMotion.velocity(player)
                .add(SpatialGuiCompat.walkVelocity(player));
        float speed = (float) Math.sqrt(
                motion.x * motion.x + motion.z * motion.z);
        Direction locomotionDirection = direction(player, motion, speed);
        boolean fallFlying = player.isFallFlying();
        if (fallFlying != elytraFlying) {
            stateTransition.capture(lastRenderedPoses);
            if (fallFlying) {
                cancelForElytraFlight();
            } else {
                cancelElytraLayers();
            }
            elytraFlying = fallFlying;
        }
        boolean creativeFlight = !fallFlying
                && isCreativeFlying(player);
        if (creativeFlight != creativeFlying) {
            stateTransition.capture(lastRenderedPoses);
            if (creativeFlight) {
                jump.cancel();
                landing.cancel();
                runStop.cancel();
                crouch.cancel();
                fence.cancel();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                useItemAction.cancel();
                hurt.cancel();
                handIn.cancel();
                itemSwitch.cancel();
                cancelAdvancedHandActions();
                armorHelmet.cancel();
                armorIn.cancel();
                mining.cancel();
                eating.cancel();
                drinking.cancel();
                fallingLayer.cancel();
                fallEffectLayer.cancel();
                cancelFluidStates();
                flyIdlePhase = 0.0F;
                previousFlyIdlePhase = 0.0F;
            }
            creativeFlying = creativeFlight;
        }
        boolean climbingNow = !fallFlying && !creativeFlying
                && player.onClimbable();
        if (climbingNow != climbing) {
            stateTransition.capture(lastRenderedPoses);
            if (climbingNow) {
                jump.cancel();
                landing.cancel();
                crouch.cancel();
                fence.cancel();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                useItemAction.cancel();
                hurt.cancel();
                handIn.cancel();
                itemSwitch.cancel();
                cancelAdvancedHandActions();
                armorHelmet.cancel();
                armorIn.cancel();
                mining.cancel();
                eating.cancel();
                drinking.cancel();
                fallingLayer.cancel();
                fallEffectLayer.cancel();
                cancelFluidStates();
            }
            climbing = climbingNow;
        }
        boolean crawlingNow = !fallFlying && !creativeFlying && !climbingNow
                && isDryCrawling(player);
        if (crawlingNow != crawling) {
            stateTransition.capture(lastRenderedPoses);
            if (crawlingNow) {
                jump.cancel();
                landing.cancel();
                crouch.cancel();
                fence.cancel();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                useItemAction.cancel();
                hurt.cancel();
                handIn.cancel();
                itemSwitch.cancel();
                cancelAdvancedHandActions();
                armorHelmet.cancel();
                armorIn.cancel();
                mining.cancel();
                eating.cancel();
                drinking.cancel();
                fallingLayer.cancel();
                fallEffectLayer.cancel();
                cancelFluidStates();
                initializeCrawlDirection(locomotionDirection, speed);
            }
            crawling = crawlingNow;
        }
        fastCreativeFlying = creativeFlying
                && isFastCreativeFlight(player);
        signals.elytra = fallFlying;
        signals.creativeFlight = creativeFlying;
        signals.fastFlight = fastCreativeFlying;
        signals.climbing = climbing;
        signals.crawling = crawling;
        Direction flightDirection = creativeFlying
                ? creativeFlightDirection(player, motion, speed)
                : Direction.NONE;
        boolean grounded = player.onGround();
        signals.grounded = grounded;
        boolean stepOff = initialized && previousGrounded && !grounded;
        boolean landed = initialized && !previousGrounded && grounded
                && airborneTicks >= 2;
        boolean traversal = climbing
                || player.getBlockStateOn()
                        .is(BlockTags.FENCES)
                || player.getBlockStateOn()
                        .is(BlockTags.STAIRS);
        if (traversal) {
            waterDiveTraversalGraceTicks = 4;
        } else if (waterDiveTraversalGraceTicks > 0) {
            waterDiveTraversalGraceTicks--;
        }
        if (!grounded) {
            airborneFallDistance = Math.max(airborneFallDistance,
                    player.fallDistance);
            airbornePeakDownSpeed = Math.max(airbornePeakDownSpeed,
                    (float) Math.max(0.0D, -motion.y));
        }
        if (previousUnderwater || underwater || inLava) {
            fluidExitAirborneLock = true;
        } else if (grounded) {
            fluidExitAirborneLock = false;
        }
        boolean startsSubmersed = player.isUnderWater()
                || player.isEyeInFluid(FluidTags.WATER);
        float surfaceGrace = Math.max(0.25F, animations.numericSetting(
                "swimming", "surface_grace_distance", 1.35F));
        double observedShallowSurface = findOccupiedShallowWaterSurfaceY(player);
        double nearbyShallowSurface = findShallowWaterSurfaceY(player, surfaceGrace);
        WaterLocomotionRules.Shallow shallow = WaterLocomotionRules.shallow(
                shallowWaterLatched, latchedWaterSurfaceY, observedShallowSurface,
                nearbyShallowSurface, grounded, startsSubmersed, player.getEyeY());
        shallowWaterLatched = shallow.active();
        latchedWaterSurfaceY = shallow.surfaceY();
        boolean shallowWater = shallowWaterLatched;
        SwimIntent swimInput = swimIntent(player, motion);
        boolean swimClips = animations.action("swimming_surface") != null
                || animations.action("swimming_underwater") != null
                || animations.action("swimming_vertical") != null;
        boolean airborneState = !fallFlying && !creativeFlying
                && !climbing && !crawling && !grounded;
        boolean fallingEligible = airborneState
                && motion.y < -FALLING_VERTICAL_EPSILON;
        boolean waterStartState = !diving && !waterDiveContact
                && !waterDiveLooping && !lavaDiving && !lavaDiveContact;
        waterDiveAirAvailable = animations.action("water_dive_air") != null;
        waterDiveAlternateAirAvailable =
                animations.action("water_dive_alternate_air") != null;
        boolean entryProbeEligible = airborneState
                && waterDiveTraversalGraceTicks == 0
                && !fluidExitAirborneLock && !previousUnderwater && !underwater
                && !inLava && waterStartState;
        float projectedLavaDrop = entryProbeEligible
                ? fluidLandingDistanceDirectlyBelow(player, FluidTags.LAVA)
                : Float.POSITIVE_INFINITY;
        lavaEntryProjectedDistance = Float.isFinite(projectedLavaDrop)
                ? Math.max(0.0F, player.fallDistance) + projectedLavaDrop
                : 0.0F;
        float lavaTriggerDistance = Math.max(0.5F,
                animations.numericSetting("lava_dive", "trigger_distance", 3.0F));
        lavaEntryProbeDetected = entryProbeEligible
                && Float.isFinite(projectedLavaDrop)
                && lavaEntryProjectedDistance >= lavaTriggerDistance;
        float projectedWaterDrop = entryProbeEligible && !lavaEntryProbeDetected
                ? waterLandingDistanceDirectlyBelow(player)
                : Float.POSITIVE_INFINITY;
        waterEntryProjectedDistance = Float.isFinite(projectedWaterDrop)
                ? Math.max(0.0F, player.fallDistance) + projectedWaterDrop
                : 0.0F;
        float waterTriggerDistance = Math.max(6.0F,
                animations.numericSetting("water_dive", "trigger_distance", 6.0F));
        waterEntryProbeDetected = entryProbeEligible && !lavaEntryProbeDetected
                && Float.isFinite(projectedWaterDrop)
                && WaterLocomotionRules.highWaterEntry(
                        projectedWaterDrop, waterTriggerDistance);
        signals.waterBelow = waterEntryProbeDetected;
        signals.lavaBelow = lavaEntryProbeDetected;
        if (underwater && !previousUnderwater && motion.y < -0.4D) {
            signals.splashed = player.tickCount;
        }
        if (lavaEntryProbeDetected) {
            beginLavaDive(animations);
        } else if (waterEntryProbeDetected) {
            beginWaterDive(animations);
        }
        if (diving && !underwater) {
            chooseWaterDiveTuck(animations, player.isShiftKeyDown());
            waterDiveAirSeconds += TICK_SECONDS;
        }
        float waterTransitionTime = MovementTuning.fadeRate(animations.numericSetting(
                "water_dive", "entry_blend_seconds", WATER_ENTRY_BLEND_SECONDS), WATER_ENTRY_BLEND_SECONDS);
        boolean waterHandoff = false;
        if (diving && underwater) {
            stateTransition.capture(lastRenderedPoses, 1.0F, waterTransitionTime);
            waterEntryHold = divingIn.clip;
            diving = false;
            divingIn.cancel();
            waterDiveAirLoop.cancel();
            fallingLayer.cancel();
            AnimationLibrary.Clip contact = waterEntryVariant == WaterEntryVariant.DIVE
                    ? animations.action("water_dive_contact") : null;
            if (contact != null) {
                waterDiveContact = true;
                waterDivePose.start(contact);
            } else {
                waterDiveLooping = waterLoopClip(animations) != null;
            }
            if (!waterDiveContact && !waterDiveLooping) {
                waterEntryVariant = WaterEntryVariant.NONE;
                waterHandoff = true;
            }
        }
        resumeWaterEntry(underwater, shallowWater, grounded, speed, swimInput, swimClips);
        if (waterDiveContact && waterDivePose.finished()) {
            stateTransition.capture(lastRenderedPoses, 1.0F, waterTransitionTime);
            waterEntryHold = waterDivePose.clip;
            waterDiveContact = false;
            waterDivePose.cancel();
            waterDiveLooping = animations.action("water_dive_loop")
                    != null;
            waterHandoff = !waterDiveLooping;
        }
        SwimIntent entrySwimInput = swimIntent(player, motion);
        boolean active = player instanceof LocalPlayer && Minecraft.getInstance().player == player
                && (entrySwimInput.movement() > 0.01F || entrySwimInput.vertical() != 0.0F);
        if (waterDiveLooping && (waterDiveLoop.completedCycles(1.0F) || active)) {
            stateTransition.capture(lastRenderedPoses);
            waterDiveLooping = false;
            waterEntryHold = null;
            waterEntryVariant = WaterEntryVariant.NONE;
            waterHandoff = true;
        }
        if ((waterDiveContact || waterDiveLooping) && !underwater) {
            stateTransition.capture(lastRenderedPoses);
            waterDiveContact = false;
            waterDiveLooping = false;
            waterEntryHold = null;
            waterEntryVariant = WaterEntryVariant.NONE;
            waterDivePose.cancel();
            waterDiveLoop.cancel();
            waterDiveAirLoop.cancel();
        }
        if (lavaDiving && inLava) {
            stateTransition.capture(lastRenderedPoses);
            lavaDiving = false;
            lavaDiveContact = true;
            lavaDiveAirEffect.cancel();
        } else if (lavaDiveContact && !inLava) {
            stateTransition.capture(lastRenderedPoses);
            lavaDiveContact = false;
            lavaDivePose.cancel();
            lavaDiveContactEffect.cancel();
        } else if (lavaDiving && grounded && !inLava) {
            stateTransition.capture(lastRenderedPoses);
            lavaDiving = false;
            lavaDivePose.cancel();
            lavaDiveAirEffect.cancel();
        }
        boolean rawSwimmable = underwater && !shallowWater;
        double rawSurface = findWaterSurfaceY(player, surfaceGrace);
        if (rawSwimmable && !startsSubmersed && Double.isFinite(rawSurface)) {
            surfaceSwimmingLatched = true;
            latchedWaterSurfaceY = rawSurface;
        } else if (surfaceSwimmingLatched && (grounded || shallowWater
                || !Double.isFinite(rawSurface))) {
            surfaceSwimmingLatched = false;
        } else if (surfaceSwimmingLatched && Double.isFinite(rawSurface)) {
            latchedWaterSurfaceY = rawSurface;
        }
        boolean swimmable = rawSwimmable || surfaceSwimmingLatched;
        swimmingSubmerged = WaterLocomotionRules.submerged(swimmingSubmerged,
                swimmable, startsSubmersed, rawSurface, player.getEyeY());
        boolean swimmingNow = swimmable && swimClips && !fallFlying
                && !creativeFlying && !climbing && !crawling
                && !diving && !waterDiveContact && !waterDiveLooping
                && !lavaDiving && !lavaDiveContact;
        if (swimmingNow != swimming) {
            if (swimmingNow && waterHandoff) {
                float swimTime = MovementTuning.fadeRate(animations.numericSetting(
                        "water_dive", "swim_blend_seconds", DIVE_TO_SWIM_BLEND_SECONDS), DIVE_TO_SWIM_BLEND_SECONDS);
                stateTransition.capture(lastRenderedPoses, 1.0F, swimTime);
                swim.easeNextEntry(swimTime);
            } else {
                stateTransition.capture(lastRenderedPoses);
            }
        }
        swimming = swimmingNow;
        swimmingAtSurface = swimming && !swimmingSubmerged;
        signals.surfaceSwimming = swimmable && !swimmingSubmerged;
        signals.submergedSwimming = swimmable && swimmingSubmerged;
        signals.swimSprint = swimmable && swimInput.sprinting();
        signals.swimVertical = swimmable ? (int) Math.signum(swimInput.vertical()) : 0;
        signals.shallowWater = shallowWater;
        AnimationLibrary.Clip swimReference = animations.action("swimming_surface");
        if (swimReference == null) {
            swimReference = animations.action("swimming_underwater");
        }
        if (swimReference == null) {
            swimReference = animations.action("swimming_vertical");
        }
        swimAlignment.tick(swimming, swimmingAtSurface, rawSurface,
                animations.numericSetting("swimming", "surface_body_depth", 0.12F),
                swimReference);
        fallingBlendInResponse = animations.numericSetting(
                "falling", "blend_in_response", FALLING_BLEND_IN_RATE);
        if (!Float.isFinite(fallingBlendInResponse)) {
            fallingBlendInResponse = FALLING_BLEND_IN_RATE;
        }
        fallingBlendInResponse = Math.max(0.05F, fallingBlendInResponse);
        fallingLayer.setBlendInResponse(fallingBlendInResponse);
        fallEffectLayer.setBlendInResponse(fallingBlendInResponse);
        float fallTriggerDistance = Math.max(FALLING_TRIGGER_DISTANCE, animations.numericSetting(
                "falling", "trigger_distance", FALLING_TRIGGER_DISTANCE));
        projectedLandingDistance = airborneState && motion.y < 0.0D
                ? solidLandingDistanceBelow(player, 64.0F) : 0.0F;
        float clipEvaluatedFallDistance = player.fallDistance + projectedLandingDistance;
        boolean wasFalling = falling;
        boolean fallingNow = fallingEligible && !swimmable && !diving && !waterDiveContact
                && !waterDiveLooping && !lavaDiving && !lavaDiveContact && !diveLanding
                && clipEvaluatedFallDistance > fallTriggerDistance;
        FallVariant requestedFallVariant = fallingNow
                ? selectFallVariant(animations, clipEvaluatedFallDistance, (float) Math.max(0.0D, -motion.y))
                : FallVariant.NONE;
        if (fallingNow) {
            signals.fallDistance = clipEvaluatedFallDistance;
            signals.fallWeight = MotionSignals.fallWeight(clipEvaluatedFallDistance,
                    (float) Math.max(0.0D, -motion.y),
                    Math.max(0.5F, animations.numericSetting("falling", "free_fall_distance", FREE_FALL_TRIGGER_DISTANCE)),
                    Math.max(0.05F, animations.numericSetting("falling", "free_fall_velocity", FREE_FALL_TRIGGER_VELOCITY)),
                    Math.max(0.5F, animations.numericSetting("falling", "effect_distance", FALL_EFFECT_TRIGGER_DISTANCE)),
                    Math.max(0.05F, animations.numericSetting("falling", "effect_velocity", FALL_EFFECT_TRIGGER_VELOCITY)));
        }
        if (fallingNow != wasFalling || requestedFallVariant != fallVariant) {
            if (fallingNow) {
                fallingTransition.capture(lastRenderedPoses, 1.0F, fallingBlendInResponse);
                landing.cancel();
                runStop.cancel();
                crouch.cancel();
                fence.cancel();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                useItemAction.cancel();
                hurt.cancel();
                handIn.cancel();
                itemSwitch.cancel();
                cancelAdvancedHandActions();
                armorHelmet.cancel();
                armorIn.cancel();
                mining.cancel();
                eating.cancel();
                drinking.cancel();
            } else {
                stateTransition.capture(lastRenderedPoses);
            }
            falling = fallingNow;
            fallVariant = requestedFallVariant;
        }
        if (diving && grounded && !underwater) {
            stateTransition.capture(lastRenderedPoses);
            diving = false;
            diveLanding = true;
            divingIn.cancel();
            waterDiveAirLoop.cancel();
            fallingLayer.cancel();
            noteLanding(player, animations);
            earlyJumpLanding = false;
            landingAdditive = false;
            landingAmplitude = 1.0F;
            startLanding(animations, airborneFallDistance, airbornePeakDownSpeed);
            waterEntryVariant = WaterEntryVariant.NONE;
        }
        boolean diveLocomotionResumed = resumeGroundAfterDive(grounded, underwater,
                speed > MOVEMENT_EPSILON || locomotionDirection.magnitude > 0.05F
                        || player instanceof LocalPlayer local
                        && Math.abs(local.zza) + Math.abs(local.xxa) >= 0.01F);
        boolean surfaceOwned = swimming || waterDiveContact || waterDiveLooping
                || lavaDiving || lavaDiveContact;
        Direction direction = fallFlying || creativeFlying || climbing
                || crawling || falling || diving || diveLanding || surfaceOwned
                ? Direction.NONE : locomotionDirection;
        boolean movingVisual = !fallFlying && !creativeFlying && !climbing
                && !crawling && !falling && !diving && !diveLanding
                && !surfaceOwned
                && (speed > MOVEMENT_EPSILON || direction.magnitude > 0.05F);
        boolean crawlingVisual = crawling && (speed > MOVEMENT_EPSILON
                || locomotionDirection.magnitude > 0.05F);
        signals.moving = movingVisual;
        signals.walkForward = direction.forward - direction.backward;
        signals.walkLeft = direction.left - direction.right;
        if (!initialized) {
            initialized = true;
            previousGrounded = grounded;
        }
        snapshotGroundState();
        snapshotCrawlState();
        float moveAlpha = response(GROUND_RESPONSE);
        float directionAlpha = response(DIRECTION_RESPONSE);
        float strideScale = player.isUsingItem() && !player.isPassenger() ? 0.2F : 1.0F;
        float velocityWeight = Mth.clamp(speed / 0.11F, 0.0F, 1.0F);
        boolean swordBlocking = player.isUsingItem() && !player.isPassenger()
                && player.getUseItem().getUseAnimation()
                == UseAnim.BLOCK;
        blockingStrideScale = Mth.lerp(moveAlpha, blockingStrideScale,
                swordBlocking ? MovementTuning.useStrideScale(strideScale) : 1.0F);
        float target = MovementTuning.walkWeight(
                speed, MovementTuning.useStrideScale(strideScale));
        this.motion = Mth.lerp(moveAlpha, this.motion,
                movingVisual ? target : 0.0F);
        boolean locomotionRequested = player instanceof LocalPlayer local
                ? Math.abs(local.zza) + Math.abs(local.xxa) >= 0.01F
                : movingVisual;
        locomotionRequested = locomotionRequested && !fallFlying && !creativeFlying && !climbing
                && !falling && !diving && !diveLanding && !surfaceOwned && !lavaDiving;
        landingLocomotion = Mth.lerp(response(LANDING_LOCOMOTION_RESPONSE), landingLocomotion,
                locomotionRequested ? 1.0F : 0.0F);
        runStopLocomotion = Mth.lerp(response(RUN_STOP_LOCOMOTION_RETURN_RESPONSE), runStopLocomotion,
                runStop.hasClip() && locomotionRequested ? 1.0F : 0.0F);
        forward = Mth.lerp(directionAlpha, forward, direction.forward);
        backward = Mth.lerp(directionAlpha, backward, direction.backward);
        left = Mth.lerp(directionAlpha, left, direction.left);
        right = Mth.lerp(directionAlpha, right, direction.right);
        if (crawling && locomotionDirection.magnitude > 0.05F) {
            crawlForward = Mth.lerp(directionAlpha, crawlForward,
                    locomotionDirection.forward);
            crawlBackward = Mth.lerp(directionAlpha, crawlBackward,
                    locomotionDirection.backward);
            crawlLeft = Mth.lerp(directionAlpha, crawlLeft,
                    locomotionDirection.left);
            crawlRight = Mth.lerp(directionAlpha, crawlRight,
                    locomotionDirection.right);
            crawlSpeed = Mth.lerp(moveAlpha, crawlSpeed, velocityWeight);
        }
        sprint = Mth.lerp(moveAlpha, sprint,
                movingVisual && !shallowWater && player.isSprinting() && direction.forward > 0.05F
                ? 1.0F : 0.0F);
        walkStrength = Mth.lerp(moveAlpha, walkStrength,
                !fallFlying && !creativeFlying && !climbing && !crawling && !falling
                        && !diving && !diveLanding && !surfaceOwned && !lavaDiving
                ? Mth.clamp((speed - 0.025F) / 0.065F, 0.0F, 1.0F)
                : 0.0F);
        float flightBlendRate = response(CREATIVE_FLY_TILT_RESPONSE);
        float fastFlightPitch = fastCreativeFlying ? CREATIVE_FLY_FAST_TILT : CREATIVE_FLY_FORWARD_TILT;
        float targetFlightPitch = creativeFlying
                ? flightDirection.forward * fastFlightPitch
                        - flightDirection.backward * CREATIVE_FLY_BACKWARD_TILT
                : 0.0F;
        float targetFlightRoll = creativeFlying
                ? flightDirection.left * CREATIVE_FLY_SIDE_TILT
                        - flightDirection.right * CREATIVE_FLY_SIDE_TILT
                : 0.0F;
        flyPitch = Mth.lerp(flightBlendRate, flyPitch, targetFlightPitch);
        flyRoll = Mth.lerp(flightBlendRate, flyRoll, targetFlightRoll);
        previousElytraHighSpeed = elytraHighSpeed;
        float highSpeed = Math.max(0.05F, animations.numericSetting(
                "elytra", "high_speed_threshold", 0.9F));
        float highSpeedTarget = fallFlying
                ? Mth.clamp((speed - highSpeed * 0.8F)
                        / (highSpeed * 0.4F), 0.0F, 1.0F)
                : 0.0F;
        elytraHighSpeed = Mth.lerp(response(ELYTRA_SPEED_RESPONSE),
                elytraHighSpeed, highSpeedTarget);
        previousElytraBank = elytraBank;
        if (fallFlying) {
            float yaw = player.getYRot();
            if (!elytraYawInitialized) {
                lastElytraYaw = yaw;
                elytraYawInitialized = true;
            }
            float delta = Mth.wrapDegrees(yaw - lastElytraYaw);
            lastElytraYaw = yaw;
            float maxBank = Math.max(0.0F, animations.numericSetting(
                    "elytra", "bank_degrees", ELYTRA_BANK_DEGREES));
            float gain = Math.max(0.0F, animations.numericSetting(
                    "elytra", "bank_sensitivity", ELYTRA_BANK_SENSITIVITY));
            float response = Math.max(0.1F, animations.numericSetting(
                    "elytra", "bank_response", ELYTRA_BANK_RESPONSE));
            float targetBank = Mth.clamp(
                    -delta * gain, -maxBank, maxBank);
            elytraBank = Mth.lerp(response(response),
                    elytraBank, targetBank);
        } else {
            elytraYawInitialized = false;
            elytraBank = Mth.lerp(response(ELYTRA_BANK_RESPONSE),
                    elytraBank, 0.0F);
        }
        signals.elytraSpeed = elytraHighSpeed;
        signals.elytraBank = elytraBank;
        previousSwimPitch = swimPitch;
        float verticalTilt = Math.max(0.0F, animations.numericSetting(
                "swimming", "vertical_tilt_degrees", SWIM_VERTICAL_TILT));
        float targetSwimPitch = swimming && swimInput.vertical() != 0.0F
                ? swimInput.vertical() > 0.0F ? -verticalTilt : verticalTilt : 0.0F;
        swimPitch = Mth.lerp(response(SWIM_TILT_RESPONSE), swimPitch, targetSwimPitch);
        previousPhase = phase;
        previousIdlePhase = idlePhase;
        previousFlyIdlePhase = flyIdlePhase;
        previousCrawlPhase = crawlPhase;
        strideDistance = 0.0F;
        AnimationLibrary.Clip poseIdle = poseIdleForCurrentState(animations);
        float idleLength = poseIdle == null ? 1.0F : poseIdle.length();
        idlePhase = wrapUnit(idlePhase + TICK_SECONDS / Math.max(0.0001F, idleLength));
        if (!fallFlying) {
            if (creativeFlying) {
                AnimationLibrary.Clip flyIdle = poseIdleForCurrentState(animations);
                float flyIdleLength = flyIdle == null ? 1.0F : flyIdle.length();
                flyIdlePhase = wrapUnit(flyIdlePhase
                        + TICK_SECONDS / Math.max(0.0001F, flyIdleLength));
            } else if (crawling) {
                if (crawlingVisual) {
                    float cycles = Mth.clamp(speed * 10.0F, 0.35F, 1.45F);
                    crawlPhase = wrapUnit(crawlPhase + TICK_SECONDS * cycles);
                }
            } else if (!climbing) {
                strideDistance = groundStrideDistance(player, animations);
                float strideLength = strideLengthFor(player, animations);
                if (strideDistance > 0.0F) {
                    float rawStrideCycles = strideDistance / strideLength;
                    float maximumGaitCycles = maximumGaitCyclesPerSecond(player, animations) * TICK_SECONDS;
                    phase = wrapUnit(phase + Math.min(rawStrideCycles, maximumGaitCycles));
                }
            }
        }
        float targetAmplitude = MovementTuning.gaitAmplitude(strideDistance,
                animations.numericSetting(
                        "walking", "amplitude_reference_speed", 0.0F)
                        * MovementTuning.useStrideScale(strideScale),
                animations.numericSetting(
                        "walking", "max_amplitude", 1.2F));
        gaitAmplitude = Mth.lerp(moveAlpha, gaitAmplitude, targetAmplitude);
        ItemStack mainStack = player.getMainHandItem();
        mainHandOverlayStack = mainStack;
        Item mainItem = mainStack.isEmpty() ? null : mainStack.getItem();
        ItemStack offStack = player.getOffhandItem();
        Item offItem = offStack.isEmpty() ? null : offStack.getItem();
        HumanoidArm mainArm = player.getMainArm();
        mainHandOverlayLeft = mainArm == HumanoidArm.LEFT;
        HumanoidArm offArm = mainArm.getOpposite();
        ItemStack usingStack = player.getUseItem();
        UseAnim usingAnimation = player.isUsingItem() && !usingStack.isEmpty()
                ? usingStack.getUseAnimation() : UseAnim.NONE;
        InteractionHand usingHandForPose = player.isUsingItem() ? player.getUsedItemHand()
                : InteractionHand.MAIN_HAND;
        HumanoidArm usingArmForPose = visualArm(player, usingHandForPose);
        boolean onFence = isStandingOnFence(player);
        signals.onFence = onFence;
        boolean normalActive = !fallFlying && !creativeFlying && !climbing && !crawling
                && !falling && !surfaceOwned && !lavaDiving;
        boolean swimmingUseActive = swimming && !fallFlying && !creativeFlying && !climbing
                && !crawling && !falling && !lavaDiving;
        boolean restrictedUseActive = swimmingUseActive || creativeFlying;
        boolean activeUseAvailable = normalActive || restrictedUseActive;
        boolean genericUseActive = player.isUsingItem()
                && ItemUseController.handles(animations, usingStack,
                        usingArmForPose == HumanoidArm.LEFT);
        boolean useCrossbow = activeUseAvailable && !genericUseActive
                && usingAnimation == UseAnim.CROSSBOW
                && usingStack.getItem() instanceof CrossbowItem
                && !CrossbowItem.isCharged(usingStack);
        boolean useSpear = false;
        boolean useTrident = activeUseAvailable && !genericUseActive
                && usingAnimation == UseAnim.SPEAR
                && ItemSequenceController.behavior(animations, usingStack).isBlank();
        boolean useSpyglass = activeUseAvailable && !genericUseActive
                && usingAnimation == UseAnim.SPYGLASS;
        if (player.isUsingItem() && usingStack.is(Items.SHIELD)) {
            lastBlockingShield = usingStack.copy();
            lastBlockingArm = usingArmForPose;
            lastBlockingTick = player.tickCount;
        }
        shieldReaction.tick(animations);
        boolean useShield = activeUseAvailable
                && usingAnimation == UseAnim.BLOCK && (usingStack.is(Items.SHIELD) || genericUseActive);
        expressionContext = new PlayerExpressionContext(player, motion, speed,
                usingStack, usingArmForPose, player.isUsingItem(), useShield);
        updateExpressionVariables(animations);
        ItemStack heldCrossbow = mainStack.getItem() instanceof CrossbowItem ? mainStack : ItemStack.EMPTY;
        boolean passiveCrossbowAllowed = normalActive && !diving && !diveLanding
                && !onFence && !shallowWater;
        if (!passiveCrossbowAllowed) {
            boolean hadCrossbowPose = crossbowIdle.renderWeight(1.0F) > 0.0001F
                    || crossbowCharged.renderWeight(1.0F) > 0.0001F;
            crossbowIdle.cancel();
            crossbowCharged.cancel();
            if (hadCrossbowPose) {
                stateTransition.cancel();
            }
        }
        boolean crossbowVisible = passiveCrossbowAllowed && !heldCrossbow.isEmpty();
        if (crossbowVisible) {
            crossbowHeldLeft = mainArm == HumanoidArm.LEFT;
        }
        boolean elytraFireworkVisible = mainStack.is(Items.FIREWORK_ROCKET);
        if (fallFlying && fireworkUsed) {
            signals.boosted = player.tickCount;
            stateTransition.capture(lastRenderedPoses);
            elytraUseFirework.start(animations.action(
                    "elytra_firework_use"));
        }
        int hotbarSlot = player.getInventory().selected;
        boolean miningTool = isMiningTool(mainStack);
        boolean swordMelee = isSword(mainStack);
        boolean eatingNow = !genericUseActive && !fallFlying && !climbing && !crawling
                && !falling && isUsingItemAnimation(player, UseAnim.EAT);
        boolean drinkingNow = !genericUseActive && !fallFlying && !climbing && !crawling
                && !falling && isUsingItemAnimation(player, UseAnim.DRINK);
        boolean consuming = eatingNow || drinkingNow;
        if (pendingPrimaryActions > 0 && ++pendingPrimaryActionTicks > 24) {
            pendingPrimaryActions = 0;
            pendingPrimaryBlockTarget = false;
            pendingPrimaryAttackStrength = 0.0F;
        }
        if (pendingUseItem && ++pendingUseItemTicks > 20) {
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
        }
        if (useCrossbow && !crossbowChargingState) {
            crossbowShoot.cancel();
            crossbowChargeIdle.cancel();
            crossbowChargeIdleActive = false;
            AnimationLibrary.Clip charge = handedClip(animations, usingStack, "crossbow_charge", usingArmForPose).clip();
            crossbowCharge.start(charge);
        } else if (!useCrossbow && crossbowChargingState) {
            crossbowChargeIdleActive = false;
        }
        if (useCrossbow && !crossbowChargeIdleActive && crossbowCharge.hasClip()
                && crossbowCharge.finished()) {
            crossbowCharge.cancel();
            crossbowChargeIdleActive = true;
        }
        crossbowChargingState = useCrossbow;
        signals.chargingCrossbow = useCrossbow;
        signals.chargingSpear = useSpear;
        signals.chargingTrident = useTrident;
        if (useSpear) {
            if (!spearUsingState) {
                stateTransition.capture(lastRenderedPoses);
                spearChargeLeft = usingArmForPose == HumanoidArm.LEFT;
                spearChargeTicks = 0;
            }
            spearChargeTicks = Math.max(spearChargeTicks, player.getTicksUsingItem());
        } else if (spearUsingState) {
            spearChargeTicks = 0;
        }
        spearUsingState = useSpear;
        if (useTrident) {
            if (!tridentUsingState) {
                stateTransition.capture(lastRenderedPoses);
                tridentChargeLeft = usingArmForPose == HumanoidArm.LEFT;
                tridentChargeTicks = 0;
            }
            tridentChargeTicks = Math.max(tridentChargeTicks,
                    player.getTicksUsingItem());
        } else if (tridentUsingState) {
            float minimumChargeTicks = animations.numericSetting(
                    usingStack, "trident", "minimum_charge_ticks", 10.0F);
            if (tridentChargeTicks >= Math.max(0, Math.round(minimumChargeTicks))) {
                signals.hurled = player.tickCount;
                HumanoidArm releaseArm = tridentChargeLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
                ItemStack releaseStack = player.getItemInHand(tridentChargeLeft
                        == (mainArm == HumanoidArm.LEFT)
                        ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                AnimationLibrary.Clip release = handedClip(animations, releaseStack,
                        "trident_release", releaseArm).clip();
                if (release != null) {
                    startTridentAttack(release, tridentChargeLeft);
                }
            }
            tridentChargeTicks = 0;
        }
        tridentUsingState = useTrident;
        if (!heldItemInitialized) {
            heldItemInitialized = true;
            previousHeldItem = mainItem;
            previousOffhandItem = offItem;
            previousSelectedSlot = hotbarSlot;
            boolean exposedSlotDriven = !fallFlying && !creativeFlying && !climbing
                    && !crawling && !falling && itemSlotPressed;
            if (exposedSlotDriven) {
                boolean generalAvailable = startGeneralItemChange(animations, mainStack, mainArm);
                generalAvailable |= startGeneralItemChange(animations, offStack, offArm);
                if (!generalAvailable) {
                    itemSwitch.start(animations.clipFor(mainStack, "item_switch"));
                }
                forcedSwitchGraceTicks = 2;
            }
        } else {
            boolean mainChanged = mainItem != previousHeldItem;
            boolean offChanged = offItem != previousOffhandItem;
            boolean selectedChanged = hotbarSlot != previousSelectedSlot;
            boolean crossedHands = mainChanged && offChanged
                    && mainItem == previousOffhandItem && offItem == previousHeldItem;
            boolean triggerItemUse = itemSlotPressed || crossedHands;
            boolean triggerMainChange = selectedChanged
                    || mainChanged && previousHeldItem != null;
            // A hand swap seen within the grace ticks after a forced switch belongs to that switch.
            boolean repeatedKeySignal = !itemSlotPressed
                    && forcedSwitchGraceTicks > 0 && crossedHands;
            if (!fallFlying && !creativeFlying && !climbing && !crawling
                    && !falling && triggerItemUse && !repeatedKeySignal) {
                stateTransition.capture(lastRenderedPoses);
                pendingPrimaryActions = 0;
                pendingPrimaryBlockTarget = false;
                pendingPrimaryAttackStrength = 0.0F;
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                signals.swapped = player.tickCount;
                useItemAction.cancel();
                handIn.cancel();
                boolean generalAvailable = startGeneralItemChange(animations, mainStack, mainArm);
                generalAvailable |= startGeneralItemChange(animations, offStack, offArm);
                if (!generalAvailable) {
                    itemSwitch.start(animations.clipFor(mainStack, "item_switch"));
                }
            } else if (!fallFlying && !creativeFlying && !climbing
                    && !crawling && !falling && !triggerItemUse
                    && triggerMainChange && mainItem != null) {
                stateTransition.capture(lastRenderedPoses);
                pendingPrimaryActions = 0;
                pendingPrimaryBlockTarget = false;
                pendingPrimaryAttackStrength = 0.0F;
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                useItemAction.cancel();
                signals.swapped = player.tickCount;
                itemSwitch.cancel();
                startHandIn(animations, mainStack, mainArm, true);
            }
            if (itemSlotPressed) {
                forcedSwitchGraceTicks = 2;
            } else if (forcedSwitchGraceTicks > 0) {
                forcedSwitchGraceTicks--;
            }
            previousHeldItem = mainItem;
            previousOffhandItem = offItem;
            previousSelectedSlot = hotbarSlot;
        }
        Item helmetItem = equippedItem(player, EquipmentSlot.HEAD);
        Item chestItem = equippedItem(player, EquipmentSlot.CHEST);
        Item legsItem = equippedItem(player, EquipmentSlot.LEGS);
        Item feetItem = equippedItem(player, EquipmentSlot.FEET);
        if (!armorInitialized) {
            armorInitialized = true;
        } else {
            boolean newHelmet = helmetItem != null && helmetItem != previousHelmet;
            boolean newLowerArmor = chestItem != null && chestItem != previousChestplate
                    || legsItem != null && legsItem != previousLeggings
                    || feetItem != null && feetItem != previousBoots;
            if (!fallFlying && !creativeFlying && !climbing && !crawling
                    && !falling && (newHelmet || newLowerArmor)) {
                signals.equipped = player.tickCount;
                stateTransition.capture(lastRenderedPoses);
                if (newHelmet) {
                    armorHelmet.start(animations.action("armor_helmet"));
                }
                if (newLowerArmor) {
                    AnimationLibrary.Clip armor = animations.action("armor");
                    armorIn.start(armor);
                }
            }
        }
        previousHelmet = helmetItem;
        previousChestplate = chestItem;
        previousLeggings = legsItem;
        previousBoots = feetItem;
        if (consuming || useCrossbow || useSpear || useTrident || useShield) {
            punch.cancel();
            toolSwing.cancel();
            swordAttack.cancel();
            spearAttack.cancel();
            tridentAttack.cancel();
            useItemAction.cancel();
            mining.cancel();
            if (useShield) {
                pendingPrimaryActions = 0;
                pendingPrimaryBlockTarget = false;
                pendingPrimaryAttackStrength = 0.0F;
            }
        }
        boolean firstAttackQueued = pendingPrimaryActions > 0;
        boolean attackKey = isAttackDown(player);
        boolean heldSwingStarted = primarySwingStarted(player instanceof LocalPlayer,
                attackKey, previousAttackDown, player.swinging,
                previousSwinging, player.swingTime, previousSwingTime);
        boolean interactPending = pendingUseItem && pendingUseEvent.equals("interact");
        boolean primaryRequest = !externalAttack && !useShield
                && (firstAttackQueued || heldSwingStarted
                && !pendingUseItem && !worldInteraction.active());
        boolean canInteract = !fallFlying && !creativeFlying && !climbing && !crawling
                && !falling && !diving && !diveLanding && !waterDiveContact && !waterDiveLooping
                && !lavaDiving && !lavaDiveContact
                && !consuming && !useShield && !primaryRequest
                && !player.isUsingItem() && (!pendingUseItem || interactPending);
        if (interactPending) {
            if (canInteract) {
                worldInteraction.trigger(animations, pendingUseStack,
                        visualArm(player, pendingUseHand) == HumanoidArm.LEFT);
            }
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
        }
        worldInteraction.tick(canInteract);
        boolean itemSequenceOwnsMain = itemSequence.ownsMain(animations, player);
        boolean itemSequenceOwnsUse = pendingUseItem
                && !ItemSequenceController.behavior(animations, pendingUseStack).isBlank();
        boolean itemSequenceAllowed = !externalAttack && !fallFlying && !creativeFlying
                && !climbing && !crawling && !surfaceOwned
                && !lavaDiving && !diving && !diveLanding && !waterDiveContact
                && !waterDiveLooping && !consuming && !useShield && localEmoteId == null
                && !greeting.hasClip();
        boolean hadFallingReplacement = itemSequence.replacesFalling();
        itemSequence.setHandsOnlyUse(restrictedUseActive && !externalAttack
                && localEmoteId == null && !greeting.hasClip());
        itemSequence.tick(player, animations, itemSequenceAllowed, primaryRequest,
                firstAttackQueued ? pendingPrimaryOnGround : player.onGround(),
                firstAttackQueued ? pendingPrimaryFallDistance : player.fallDistance,
                pendingUseItem, pendingUseHand, pendingUseStack, pendingUseEvent,
                itemSlotPressed, speed, projectedLandingDistance);
        if (itemSequence.slamStarted()) {
            // A starting slam drops the fall transition and blends in quickly.
            fallingTransition.cancel();
            stateTransition.capture(lastRenderedPoses, 1.0F, 20.0F);
        } else if (hadFallingReplacement != itemSequence.replacesFalling()) {
            if (falling && !itemSequence.replacesFalling()) {
                fallingTransition.capture(lastRenderedPoses, 1.0F, fallingBlendInResponse);
            } else {
                stateTransition.capture(lastRenderedPoses);
            }
        }
        if (itemSequenceOwnsMain) {
            consumePrimaryAction();
            firstAttackQueued = false;
            primaryRequest = false;
            punch.cancel();
            toolSwing.cancel();
            swordAttack.cancel();
            mining.cancel();
        }
        if (itemSequenceOwnsUse) {
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
        }
        if (itemSequence.active()) {
            handIn.cancel();
            itemSwitch.cancel();
            itemChangeLeft.cancel();
            itemChangeRight.cancel();
            useItemAction.cancel();
        }
        boolean miningTarget = !itemSequenceOwnsMain && !swordMelee;
        boolean pendingMiningClick = firstAttackQueued && pendingPrimaryBlockTarget && miningTarget;
        boolean emptyHandMining = !itemSequenceOwnsMain && !fallFlying && !creativeFlying && !crawling
                && !falling && !miningTool && !swordMelee && isHoldingAttackOnBlock(player);
        boolean manualMining = !externalAttack && !itemSequenceOwnsMain && !useShield && !fallFlying
                && !creativeFlying && !crawling && !falling
                && (isMiningBlock(player, miningTool) || pendingMiningClick || emptyHandMining);
        float spearAttackThreshold = Mth.clamp(animations.numericSetting(
                mainStack, "spear", "attack_ready_threshold", 0.9F), 0.0F, 1.0F);
        UseAnim mainAction = mainStack.isEmpty() ? UseAnim.NONE : mainStack.getUseAnimation();
        boolean spearPrimaryAttack = false;
        boolean tridentPrimaryAttack = mainAction == UseAnim.SPEAR
                && handedClip(animations, mainStack, "attack", mainArm).clip() != null;
        boolean spearAttackReady = !spearPrimaryAttack || !firstAttackQueued
                || pendingPrimaryAttackStrength >= spearAttackThreshold;
        boolean triggerReady = !primaryRequest || primaryRetriggerReady(
                animations, mainStack, manualMining, miningTool, swordMelee,
                spearPrimaryAttack, tridentPrimaryAttack);
        if (firstAttackQueued && !triggerReady) {
            if (manualMining) {
                consumePrimaryAction();
            }
            firstAttackQueued = false;
            pendingMiningClick = false;
            manualMining = !externalAttack && !useShield && !fallFlying && !creativeFlying && !crawling
                    && !falling && (isMiningBlock(player, miningTool) || emptyHandMining);
        }
        signals.mining = manualMining;
        boolean attackRequested = primaryRequest && triggerReady;
        float attackSpeed = 1.0F;
        boolean primaryAnimationActive = punch.hasClip()
                || toolSwing.hasClip() || swordAttack.hasClip()
                || spearPrimaryAttack && spearAttack.hasClip()
                || tridentPrimaryAttack && tridentAttack.hasClip();
        boolean manualMiningTick = manualMining;
        if (!consuming && attackRequested && primaryAnimationActive && !manualMining) {
            if (miningTool && toolSwing.hasClip()) {
                stateTransition.captureForRetrigger(lastRenderedPoses);
                HandedClip combo = nextAttackComboClip(animations, mainStack,
                        mainArm, player.tickCount);
                toolSwing.retriggerImmediate(combo.clip(), attackSpeed);
                consumePrimaryAction();
            } else if (swordMelee && swordAttack.hasClip()) {
                stateTransition.captureForRetrigger(lastRenderedPoses);
                HandedClip combo = nextAttackComboClip(animations, mainStack,
                        mainArm, player.tickCount);
                swordAttack.retriggerImmediate(combo.clip(), attackSpeed);
                consumePrimaryAction();
            } else if (tridentPrimaryAttack && tridentAttack.hasClip()) {
                stateTransition.captureForRetrigger(lastRenderedPoses);
                HandedClip combo = nextAttackComboClip(animations, mainStack,
                        mainArm, player.tickCount);
                tridentAttack.retriggerImmediate(combo.clip(), attackSpeed);
                consumePrimaryAction();
            } else if (!miningTool && !swordMelee && !spearPrimaryAttack && punch.hasClip()) {
                stateTransition.captureForRetrigger(lastRenderedPoses);
                HandedClip combo = nextAttackComboClip(animations, mainStack,
                        mainArm, player.tickCount);
                punch.retriggerImmediate(combo.clip(), attackSpeed);
                consumePrimaryAction();
            }
        }
        if (!consuming && pendingMiningClick && mining.isActive()) {
            stateTransition.captureForRetrigger(lastRenderedPoses);
            HandedClip miningClip = handedClip(animations, mainStack, "mining", mainArm);
            mining.retriggerImmediate(miningClip.clip(), attackSpeed);
            consumePrimaryAction();
        }
        if (!consuming && !fallFlying && !creativeFlying && !crawling && !falling && manualMiningTick) {
            consumePrimaryAction();
            beginBlockMining(animations, mainStack, mainArm);
        } else if (!consuming && !fallFlying && !creativeFlying && !crawling && !falling
                && attackRequested && spearPrimaryAttack && !spearAttackReady) {
            consumePrimaryAction();
        } else if (!consuming && !fallFlying && !creativeFlying && !crawling && !falling
                && attackRequested && spearPrimaryAttack && !primaryAnimationActive) {
            consumePrimaryAction();
            useItemAction.cancel();
            handIn.cancel();
            itemSwitch.cancel();
            itemChangeLeft.cancel();
            itemChangeRight.cancel();
            signals.lunged = player.tickCount;
            HandedClip lunge = handedClip(animations, mainStack, "spear_attack", mainArm);
            startSpearAttack(lunge.clip(), lunge.mirror());
        } else if (!consuming && !fallFlying && !creativeFlying && !crawling && !falling
                && attackRequested && tridentPrimaryAttack && !primaryAnimationActive) {
            consumePrimaryAction();
            useItemAction.cancel();
            handIn.cancel();
            itemSwitch.cancel();
            itemChangeLeft.cancel();
            itemChangeRight.cancel();
            HandedClip thrust = nextAttackComboClip(animations, mainStack, mainArm, player.tickCount);
            startTridentAttack(thrust.clip(), thrust.mirror());
        } else if (!consuming && !crawling && !falling && attackRequested && swordMelee && !primaryAnimationActive) {
            consumePrimaryAction();
            useItemAction.cancel();
            stateTransition.capture(lastRenderedPoses);
            punch.cancel();
            toolSwing.cancel();
            handIn.cancel();
            itemSwitch.cancel();
            itemChangeLeft.cancel();
            itemChangeRight.cancel();
            HandedClip slash = nextAttackComboClip(animations, mainStack, mainArm, player.tickCount);
            swordAttack.start(slash.clip(), attackSpeed);
        } else if (!consuming && !crawling && !falling && attackRequested && miningTool && !primaryAnimationActive) {
            consumePrimaryAction();
            useItemAction.cancel();
            stateTransition.capture(lastRenderedPoses);
            punch.cancel();
            swordAttack.cancel();
            handIn.cancel();
            itemSwitch.cancel();
            itemChangeLeft.cancel();
            itemChangeRight.cancel();
            HandedClip breaking = nextAttackComboClip(animations, mainStack, mainArm, player.tickCount);
            toolSwingMirrored = breaking.mirror();
            toolSwing.start(breaking.clip(), attackSpeed);
        } else if (!consuming && !crawling && !falling && attackRequested && !manualMining
                && !miningTool && !swordMelee && !spearPrimaryAttack && !primaryAnimationActive) {
            consumePrimaryAction();
            useItemAction.cancel();
            stateTransition.capture(lastRenderedPoses);
            toolSwing.cancel();
            swordAttack.cancel();
            handIn.cancel();
            itemSwitch.cancel();
            itemChangeLeft.cancel();
            itemChangeRight.cancel();
            HandedClip punchAction = nextAttackComboClip(animations, mainStack, mainArm, player.tickCount);
            punchMirrored = punchAction.mirror();
            punch.start(punchAction.clip(), attackSpeed);
        }
        boolean throwUseRequested = pendingUseItem
                && animations.hasItemBinding(pendingUseStack, "throwable_throw");
        if (throwUseRequested && !fallFlying && !creativeFlying && !crawling
                && !falling && !lavaDiving) {
            HumanoidArm useArm = visualArm(player, pendingUseHand);
            HandedClip throwAction = handedClip(animations, pendingUseStack,
                    "throwable_throw", useArm);
            ItemStack throwStack = pendingUseStack;
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
            if (throwAction.clip() != null) {
                mining.cancel();
                punch.cancel();
                toolSwing.cancel();
                swordAttack.cancel();
                resetTimedPoseDuration(animations, throwStack);
                useItemWaistBlend = animations.stringSetting(
                        throwStack, "throwable", "waist_blend", "");
                throwableThrowMirrored = throwAction.mirror();
                throwableThrowLeft = useArm == HumanoidArm.LEFT;
                stateTransition.captureForRetrigger(lastRenderedPoses);
                throwableThrow.retriggerImmediate(throwAction.clip(), 1.0F);
            }
        }
        boolean specializedUseOwnsMain = consuming || useCrossbow || useSpear
                || useTrident || throwUseRequested
                || pendingUseStack.getItem() instanceof CrossbowItem
                || pendingUseStack.is(Items.FIREWORK_ROCKET);
        if (pendingUseItem && (specializedUseOwnsMain || manualMiningTick)) {
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
        }
        if (pendingUseItem && ItemUseController.handles(animations, pendingUseStack,
                visualArm(player, pendingUseHand) == HumanoidArm.LEFT)
                && (genericUseActive && pendingUseHand == usingHandForPose
                        || pendingUseEvent.equals("release"))) {
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
            useItemAction.cancel();
        }
        boolean genericUseBlocked = genericUseActive || specializedUseOwnsMain
                || manualMiningTick
                || fallFlying || crawling || falling || lavaDiving;
        if (pendingUseItem && !genericUseBlocked) {
            HumanoidArm useArm = visualArm(player, pendingUseHand);
            ItemStack useStack = pendingUseStack;
            pendingUseItem = false;
            pendingUseStack = ItemStack.EMPTY;
            beginGenericUse(animations, useStack, useArm);
        }
        if (!fallFlying && !creativeFlying && !climbing && !crawling && !lavaDiving
                && waterEntryVariant != WaterEntryVariant.CANNONBALL
                && waterEntryVariant != WaterEntryVariant.BELLY_FLOP
                && stepOff && motion.y > 0.04D) {
            stateTransition.capture(lastRenderedPoses);
            landing.cancel();
            runStop.cancel();
            runStart.cancel();
            runStageTransition.cancel();
            boolean movingJump = speed > MOVEMENT_EPSILON
                    || locomotionDirection.magnitude > 0.05F;
            signals.jumped = player.tickCount;
            signals.jumpMoving = movingJump;
            boolean rightStart = nextHopRight;
            String primarySide = rightStart ? "right" : "left";
            String secondarySide = rightStart ? "left" : "right";
            AnimationLibrary.Clip clip = null;
            String selectedFamily = "jump_";
            for (String family : MovementTuning.jumpFamilies(
                    movingJump, movingJump && player.isSprinting())) {
                clip = animations.action(family + primarySide);
                if (clip == null) {
                    clip = animations.action(family + secondarySide);
                }
                if (clip != null) {
                    selectedFamily = family;
                    break;
                }
            }
            if (clip == null) {
                clip = animations.action("jump_" + primarySide);
            }
            if (clip == null) {
                clip = animations.action("jump_" + secondarySide);
            }
            if (clip != null) {
                boolean seamlessLaunch = movingJump
                        && player.isSprinting() && sprint >= 0.5F
                        && !player.isUsingItem() && !player.swinging
                        && !attackKey && !externalAttack
                        && !lastRenderedPoses.isEmpty();
                if (seamlessLaunch) {
                    stateTransition.capture(lastRenderedPoses, 1.0F, 8.0F);
                    jump.startWithPoseHandoff(clip);
                } else {
                    jump.start(clip);
                }
                jumpFamily = selectedFamily;
                AnimationLibrary.Clip contact = MovementTuning.jumpContact(
                        animations::action, selectedFamily);
                jumpAirHold = MovementTuning.jumpAirHold(clip, contact,
                        animations.numericSetting(
                                "jump", "landing_before_seconds", 0.7F));
                nextHopRight = !nextHopRight;
            }
        }
        boolean rawSprinting = player.isSprinting();
        if (rawSprinting && !previousRawSprinting) {
            sprintSequence++;
            float rareChance = Mth.clamp(animations.numericSetting("run", "chance", RARE_RUN_CHANCE), 0.0F, 1.0F);
            int rareBucket = Math.floorMod(player.getUUID().hashCode() * 31 + sprintSequence, 10000);
            rareRunActive = rareBucket < Math.round(rareChance * 10_000.0F);
            sprintElapsed = 0.0F;
            runStageTransitionConsumed = false;
        } else if (!rawSprinting && sprint <= 0.001F) {
            rareRunActive = false;
            sprintElapsed = 0.0F;
            runStageTransitionConsumed = false;
        }
        Minecraft client = Minecraft.getInstance();
        boolean localPlayer = player instanceof LocalPlayer && client.player == player;
        boolean stickInput = localPlayer
                ? Math.abs(player.zza) + Math.abs(player.xxa) >= 0.01F
                : locomotionDirection.magnitude > 0.05F || speed > MOVEMENT_EPSILON;
        boolean sprintHeld = localPlayer && client.screen == null
                && client.options.keySprint.isDown();
        if (rawSprinting && grounded && stickInput && !creativeFlying
                && !climbing && !crawling && !falling && !surfaceOwned && !lavaDiving) {
            sprintElapsed += TICK_SECONDS;
        }
        float runStopMinimum = Math.max(0.01F,
                animations.numericSetting("run_stop", "minimum_speed", RUN_STOP_MINIMUM_SPEED));
        if (!rawSprinting && !previousRawSprinting || sprintHeld && !previousSprintKeyDown) {
            sprintStopConsumed = false;
            if (!rawSprinting) {
                sprintRunLatched = false;
            }
        }
        if (!grounded || creativeFlying || climbing || crawling || falling || surfaceOwned || lavaDiving) {
            sprintRunLatched = false;
        }
        boolean hadRunLatch = sprintRunLatched;
        if (!sprintStopConsumed && rawSprinting && grounded && stickInput && !creativeFlying && !climbing
                && !crawling && !falling && !surfaceOwned && !lavaDiving
                && (speed >= runStopMinimum || sprint >= 0.5F)) {
            sprintRunLatched = true;
        }
        tickSprintTransitions(animations, grounded, hadRunLatch);
        signals.running = sprintRunLatched;
        signals.runSeconds = sprintElapsed;
        boolean throttleReleased = previousSprintKeyDown && !sprintHeld && stickInput;
        boolean directionReleased = previousMovementInput && !stickInput;
        boolean realtimeSprintEnded = previousRawSprinting && !rawSprinting;
        boolean sprintEnded = initialized && sprintRunLatched
                && (throttleReleased || directionReleased || realtimeSprintEnded)
                && grounded && previousGrounded && !creativeFlying && !climbing
                && !crawling && !falling && !surfaceOwned && !lavaDiving;
        if (sprintEnded) {
            signals.runStopped = player.tickCount;
            boolean walkContinues = stickInput;
            AnimationLibrary.Clip stopClip = selectRunStopClip(animations, walkContinues);
            if (stopClip != null) {
                stateTransition.capture(lastRenderedPoses);
                runStop.start(stopClip);
                runStopLocomotion = 0.0F;
                previousRunStopLocomotion = 0.0F;
            }
            sprintRunLatched = false;
            sprintStopConsumed = true;
        }
        if (!fallFlying && !creativeFlying && !climbing && !crawling && landed && !diveLocomotionResumed) {
            if (movingVisual) {
                stateTransition.capture(lastRenderedPoses, 1.0F, 8.0F);
            } else {
                stateTransition.capture(lastRenderedPoses);
            }
            if (movingVisual && player.isSprinting() && !diveLanding
                    && !player.isUsingItem() && !attackKey && !player.swinging
                    && !externalAttack) {
                // Keep the running stride phase continuous through the landing.
                matchRunningContactPhase(animations);
            }
            runStop.cancel();
            runStart.cancel();
            runStageTransition.cancel();
            noteLanding(player, animations);
            AnimationLibrary.Clip jumpContact = MovementTuning.jumpContact(
                    animations::action, jumpFamily);
            earlyJumpLanding = !diveLanding && jumpContact != null && jump.hasClip()
                    && MovementTuning.earlyJumpLanding(jump.renderTime(1.0F),
                            jump.clip.length(), animations.numericSetting(
                                    "jump", "landing_before_seconds", 0.7F));
            landingAdditive = !diveLanding && (earlyJumpLanding
                    || animations.numericSetting("landing", "additive", 0.0F) > 0.5F);
            landingAmplitude = earlyJumpLanding || !landingAdditive ? 1.0F
                    : MovementTuning.landingAmplitude(airbornePeakDownSpeed,
                            animations.numericSetting(
                                    "landing", "full_strength_distance", 5.0F));
            if (earlyJumpLanding) {
                jump.cancel();
                landing.start(jumpContact);
            } else {
                startLanding(animations, airborneFallDistance, airbornePeakDownSpeed);
            }
            if (movingVisual && !diveLanding) {
                jump.cancel();
            }
        }
        jump.holdAt(jumpAirHold);
        jump.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !surfaceOwned
                && !lavaDiving
                && !grounded && jump.hasClip(),
                movingVisual ? MOVING_JUMP_BLEND_RATE : JUMP_BLEND_IN_RATE, movingVisual ? MOVING_JUMP_BLEND_RATE : 6.0F);
        landing.tick(!fallFlying && !creativeFlying && !climbing && !crawling
                && landing.hasClip() && !landing.finished(),
                movingVisual ? MOVING_LANDING_BLEND_RATE : LANDING_BLEND_IN_RATE, movingVisual ? MOVING_LANDING_BLEND_RATE : LANDING_BLEND_OUT_RATE);
        runStop.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !surfaceOwned
                && runStop.hasClip() && !runStop.finished());
        runStart.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !surfaceOwned
                && runStart.hasClip() && !runStart.finished());
        runStageTransition.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling
                && !surfaceOwned && runStageTransition.hasClip() && !runStageTransition.finished());
        boolean idleSearchAllowed = grounded && !movingVisual && !creativeFlying
                && !climbing && !crawling && !falling && !diving && !diveLanding
                && !surfaceOwned && !lavaDiving;
        AnimationLibrary.Clip statusClip = null;
        if (idleSearchAllowed && player.hasEffect(MobEffects.CONFUSION)) {
            statusClip = animations.action("nausea");
        } else if (idleSearchAllowed && player instanceof LocalPlayer local
                && local.getFoodData().getFoodLevel() <= animations.numericSetting(
                        "low_hunger", "food_level_at_most", 6.0F)) {
            statusClip = animations.action("status_low_hunger");
        }
        statusIdle.tick(statusClip != null, statusClip);
        float freezeStart = Math.max(0.001F, Mth.clamp(animations.numericSetting(
                "cold", "trigger_progress", 0.05F), 0.0F, 1.0F));
        float freezeReset = Math.min(freezeStart, Mth.clamp(animations.numericSetting(
                "cold", "reset_progress", 0.01F), 0.0F, 1.0F));
        float frozen = Mth.clamp(player.getPercentFrozen(), 0.0F, 1.0F);
        signals.freezing = frozen >= freezeStart;
        if (!coldLatched && frozen >= freezeStart) {
            AnimationLibrary.Clip cold = animations.action("cold");
            if (cold != null) {
                if (cold != activeBiomePoseClip || !biomePose.isActive()) {
                    biomeEvent.cancel();
                    this.cold.start(cold);
                }
                coldLatched = true;
            }
        } else if (coldLatched && frozen <= freezeReset) {
            coldLatched = false;
        }
        cold.tick(cold.hasClip() && !cold.finished());
        coldLocomotionInfluence = animations.locomotionInfluence(
                ItemStack.EMPTY, "cold", 1.0F, 1.0F, 1.0F);
        tickBiomeAnimations(player, animations, movingVisual, onFence, shallowWater);
        boolean itemBlocksLayers = !surfaceOwned || swimming;
        InteractionHand mapHand = MapViewState.heldMapHand(player);
        ItemStack mapStack = mapHand == InteractionHand.OFF_HAND ? offStack : mainStack;
        boolean mapActive = MapViewState.update(player,
                animations.numericSetting(mapStack, "map_view", "look_down_enter", 42.0F),
                animations.numericSetting(mapStack, "map_view", "look_down_exit", 32.0F))
                && mapHand == InteractionHand.MAIN_HAND;
        signals.mapView = mapActive;
        mapViewPoseMirrored = mapHand == InteractionHand.OFF_HAND
                ? offArm == HumanoidArm.LEFT : mainArm == HumanoidArm.LEFT;
        HumanoidArm mapArm = mapHand == InteractionHand.OFF_HAND ? offArm : mainArm;
        mapViewPose.tick(mapActive,
                handedClip(animations, mapStack, "map_view_pose", mapArm).clip());
        mapViewLocomotionInfluence = animations.locomotionInfluence(
                mapStack, "map_view", 1.0F, 1.0F, 1.0F);
        ItemStack heldPoseItem = mainStack;
        boolean genericMainPose = ItemUseController.handles(animations, mainStack, mainArm == HumanoidArm.LEFT);
        HandedClip requestedHeldPose = genericMainPose
                ? new HandedClip(null, false)
                : handedClip(animations, mainStack, "pose", mainArm);
        heldItemPoseLeft = mainArm == HumanoidArm.LEFT;
        heldItemPoseStack = heldPoseItem;
        ItemStack itemIdleSource = mainStack;
        HumanoidArm itemIdleHand = mainArm;
        boolean itemIdleAllowed = animations.hasItemBinding(itemIdleSource, "idle");
        HandedClip requestedHeldIdle = itemIdleAllowed
                ? handedClip(animations, itemIdleSource, "idle", itemIdleHand)
                : new HandedClip(null, false);
        itemIdleMirrored = requestedHeldIdle.mirror();
        itemIdleLeft = itemIdleHand == HumanoidArm.LEFT;
        itemIdleStack = itemIdleSource;
        itemIdleLocomotionInfluence = animations.locomotionInfluence(
                itemIdleSource, "idle", 1.0F, 1.0F, 1.0F);
        heldPoseLocomotionInfluence = animations.locomotionInfluence(
                heldPoseItem, "pose", 0.65F, 0.75F, 0.65F);
        miningLocomotionInfluence = animations.locomotionInfluence(
                mainStack, "mining", 0.15F, 0.15F, 0.2F);
        attackLocomotionInfluence = animations.locomotionInfluence(
                mainStack, "attack", 1.0F, 1.0F, 1.0F);
        ItemStack activeUseItem = usingStack.isEmpty() ? mainStack : usingStack;
        useItemLocomotionInfluence = animations.locomotionInfluence(
                activeUseItem, "useitem", 1.0F, 1.0F, 1.0F);
        crossbowLocomotionInfluence = animations.locomotionInfluence(
                heldCrossbow, "crossbow", 0.05F, 0.05F, 0.1F);
        spearLocomotionInfluence = animations.locomotionInfluence(
                mainStack, "spear", 0.05F, 0.05F, 0.1F);
        tridentLocomotionInfluence = animations.locomotionInfluence(
                mainStack, "trident", 0.05F, 0.05F, 0.1F);
        equipLocomotionInfluence = animations.locomotionInfluence(
                mainStack, "hand_in", 1.0F, 1.0F, 1.0F);
        heldItemPoseMirrored = requestedHeldPose.mirror();
        boolean heldPoseAllowed = normalActive && !diving && !diveLanding
                && !onFence && !shallowWater;
        boolean handInEntering = handIn.hasClip() && !handIn.finished();
        boolean arrivalReady = handIn.hasClip() && handIn.retriggerReady(HAND_IN_POSE_HANDOFF_PROGRESS);
        boolean throwReleaseActive = throwableThrow.hasClip();
        AnimationLibrary.Clip requestedPoseClip = requestedHeldPose.clip();
        handInOwnsPose = HeldPoseRules.ownsPose(handIn.clip, requestedPoseClip);
        boolean switchOwnsPose = handInOwnsPose && handInEntering
                || itemSwitch.hasClip() && HeldPoseRules.ownsPose(itemSwitch.clip, requestedPoseClip)
                || itemChangeLeft.hasClip() && HeldPoseRules.ownsPose(itemChangeLeft.clip, requestedPoseClip)
                || itemChangeRight.hasClip() && HeldPoseRules.ownsPose(itemChangeRight.clip, requestedPoseClip);
        boolean assetPoseOwned = itemSequence.active() || player.isUsingItem()
                || useItemAction.hasClip() && !throwReleaseActive
                || crossbowCharge.hasClip() || crossbowChargeIdle.isActive()
                || crossbowIdle.isActive() || crossbowCharged.isActive()
                || crossbowShoot.hasClip() || spearCharge.isActive()
                || tridentCharge.isActive() || spyglassUse.isActive()
                || shieldPose.isActive() || mapViewPose.isActive()
                || musicListening.isActive() || greeting.hasClip()
                || idleEvent.hasClip();
        boolean poseBlocked = assetPoseOwned || switchOwnsPose;
        boolean poseOverlayBlocked = assetPoseOwned || manualMining
                || mining.isActive() || punch.hasClip() || toolSwing.hasClip()
                || swordAttack.hasClip() || spearAttack.hasClip() || tridentAttack.hasClip()
                || handInEntering || itemSwitch.hasClip()
                || itemChangeLeft.hasClip() || itemChangeRight.hasClip();
        itemUse.tick(ItemSequenceController.Input.capture(player), animations,
                heldPoseAllowed && !poseOverlayBlocked && !externalAttack && localEmoteId == null,
                !externalAttack && localEmoteId == null && !greeting.hasClip(),
                !normalActive, speed);
        boolean renderedPoseExpired = timedPoseItem != null
                && timedPoseItem == heldPoseItem.getItem()
                && timedPoseRemainingSeconds <= 0.0F;
        if (!heldPoseAllowed) {
            heldItemPose.cancel();
        } else {
            heldItemPose.setTimerControl(timerControl(animations, heldPoseItem,
                    "pose", heldItemPose));
            heldItemPose.tick(requestedPoseClip != null && !renderedPoseExpired
                    && (!poseBlocked || arrivalReady), requestedPoseClip);
        }
        if (!heldPoseAllowed) {
            itemIdle.cancel();
        } else {
            itemIdle.setTimerControl(timerControl(animations, itemIdleSource,
                    "idle", itemIdle));
            itemIdle.tick(requestedHeldIdle.clip() != null && !poseOverlayBlocked,
                    requestedHeldIdle.clip());
        }
        if (timedPoseItem != null && timedPoseItem == heldPoseItem.getItem()
                && heldItemPose.isActive() && !handIn.hasClip()) {
            timedPoseRemainingSeconds = Math.max(0.0F,
                    timedPoseRemainingSeconds - TICK_SECONDS);
        }
        String itemWaistBlend = "";
        if (throwReleaseActive) {
            itemWaistBlend = useItemWaistBlend;
        } else if (handIn.hasClip()) {
            itemWaistBlend = animations.stringSetting(
                    mainStack, "hand_in", "waist_blend", "");
        } else if (heldItemPose.isActive()) {
            itemWaistBlend = animations.stringSetting(
                    heldPoseItem, "pose", "waist_blend", "");
        } else if (throwableThrow.hasClip()) {
            itemWaistBlend = useItemWaistBlend;
        }
        AnimationLibrary.Clip waistClip = animations.clip(itemWaistBlend);
        waistBlend.tick(!itemWaistBlend.isBlank(), waistClip);
        fenceBalanceInfluence = 1.0F;
        if (handIn.hasClip()) {
            fenceBalanceInfluence = Math.min(fenceBalanceInfluence, percentageInfluence(
                    animations.numericSetting(mainStack, "hand_in",
                            "fence_balance_influence", 100.0F)));
        }
        if (heldItemPose.isActive()) {
            fenceBalanceInfluence = Math.min(fenceBalanceInfluence, percentageInfluence(
                    animations.numericSetting(heldPoseItem, "pose",
                            "fence_balance_influence", 100.0F)));
        }
        punch.setTimerControl(timerControl(animations, mainStack, "attack", punch));
        punch.tick(!crawling && !falling && itemBlocksLayers && !lavaDiving && punch.hasClip() && !punch.finished());
        toolSwing.setTimerControl(timerControl(animations, mainStack, "attack", toolSwing));
        toolSwing.tick(!crawling && !falling && itemBlocksLayers && !lavaDiving && toolSwing.hasClip() && !toolSwing.finished());
        swordAttack.setTimerControl(timerControl(animations, mainStack, "attack", swordAttack));
        swordAttack.tick(!crawling && !falling && itemBlocksLayers && !lavaDiving && swordAttack.hasClip() && !swordAttack.finished());
        throwableThrow.setTimerControl(timerControl(animations, mainStack, "throwable", throwableThrow));
        useItemAction.tick(!crawling && !falling && itemBlocksLayers && !lavaDiving
                && useItemAction.hasClip() && !useItemAction.finished());
        throwableThrow.tick(!crawling && !falling && itemBlocksLayers && !lavaDiving
                && throwableThrow.hasClip() && !throwableThrow.finished());
        hurt.tick(!climbing && !creativeFlying && !crawling && !falling && !surfaceOwned && !lavaDiving
                && hurt.hasClip() && !hurt.finished());
        handIn.setTimerControl(timerControl(animations, mainStack, "hand_in", handIn));
        handIn.tick(!climbing && !crawling && !falling && !surfaceOwned && !lavaDiving
                && handIn.hasClip() && !handIn.finished());
        itemSwitch.tick(!climbing && !crawling && !falling && !surfaceOwned && !lavaDiving
                && itemSwitch.hasClip() && !itemSwitch.finished());
        itemChangeLeft.tick(!climbing && !crawling && !falling && !surfaceOwned && !lavaDiving
                && itemChangeLeft.hasClip() && !itemChangeLeft.finished());
        itemChangeRight.tick(!climbing && !crawling && !falling && !surfaceOwned && !lavaDiving
                && itemChangeRight.hasClip() && !itemChangeRight.finished());
        crossbowCharge.tick(useCrossbow && !crossbowChargeIdleActive
                && crossbowCharge.hasClip() && !crossbowCharge.finished());
        crossbowChargeIdle.tick(useCrossbow && crossbowChargeIdleActive,
                handedClip(animations, usingStack, "crossbow_charge_idle",
                        usingArmForPose).clip());
        boolean crossbowShotSettled = !crossbowShoot.hasClip() || crossbowShoot.finished();
        crossbowIdle.tick(crossbowVisible && !useCrossbow && crossbowShotSettled
                && !CrossbowItem.isCharged(heldCrossbow),
                handedClip(animations, heldCrossbow, "crossbow_idle",
                        mainArm).clip());
        crossbowCharged.tick(crossbowVisible && !useCrossbow && crossbowShotSettled
                && CrossbowItem.isCharged(heldCrossbow),
                handedClip(animations, heldCrossbow, "crossbow_charged",
                        mainArm).clip());
        crossbowShoot.tick(!climbing && !crawling && !falling && itemBlocksLayers
                && !lavaDiving && crossbowShoot.hasClip() && !crossbowShoot.finished());
        tickCrossbowVisual(activeUseAvailable, useCrossbow, crossbowVisible,
                CrossbowItem.isCharged(heldCrossbow),
                handedClip(animations, heldCrossbow, "crossbow_idle", mainArm).clip(),
                handedClip(animations, heldCrossbow, "crossbow_charged", mainArm).clip());
        spearCharge.setTimerControl(timerControl(animations, usingStack,
                "spear", spearCharge));
        spearCharge.tick(useSpear && !spearAttack.hasClip(),
                handedClip(animations, usingStack, "spear_charge", usingArmForPose).clip());
        tridentCharge.setTimerControl(timerControl(animations, usingStack,
                "trident", tridentCharge));
        tridentCharge.tick(useTrident, handedClip(animations, usingStack,
                "trident_charge", usingArmForPose).clip());
        spyglassUse.tick(useSpyglass, handedClip(animations, usingStack, "spyglass_use", usingArmForPose).clip(),
                animations.overlaysFor(usingStack, "spyglass_use", usingArmForPose == HumanoidArm.LEFT));
        if (useShield) {
            shieldPoseLeft = usingHandForPose == InteractionHand.OFF_HAND;
        }
        if (genericUseActive) {
            shieldPose.cancel();
        }
        shieldPose.tick(useShield && !genericUseActive,
                handedClip(animations, usingStack, "shield_pose",
                        shieldPoseLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT).clip());
        spearAttack.setTimerControl(timerControl(animations, mainStack, "spear", spearAttack));
        spearAttack.tick(!climbing && !crawling && !falling && itemBlocksLayers
                && !lavaDiving && spearAttack.hasClip() && !spearAttack.finished());
        tridentAttack.setTimerControl(timerControl(animations, mainStack, "trident", tridentAttack));
        tridentAttack.tick(!climbing && !crawling && !falling && itemBlocksLayers
                && !lavaDiving && tridentAttack.hasClip() && !tridentAttack.finished());
        armorHelmet.tick(!climbing && !crawling && !falling && !surfaceOwned && !lavaDiving
                && armorHelmet.hasClip() && !armorHelmet.finished());
        armorIn.tick(!climbing && !crawling && !falling && !surfaceOwned && !lavaDiving
                && armorIn.hasClip() && !armorIn.finished());
        HandedClip miningClip = handedClip(animations, mainStack, "mining", mainArm);
        miningMirrored = miningClip.mirror();
        mining.setTimerControl(timerControl(animations, mainStack, "mining", mining));
        mining.tick(itemBlocksLayers && !lavaDiving && manualMiningTick, miningClip.clip(), 1.0F);
        if (eatingNow) {
            eatingLeft = usingArmForPose == HumanoidArm.LEFT;
        }
        if (drinkingNow) {
            drinkingLeft = usingArmForPose == HumanoidArm.LEFT;
        }
        eating.tick(itemBlocksLayers && !lavaDiving && eatingNow, handedClip(animations, usingStack,
                        "eating", usingArmForPose).clip(), 1.0F,
                animations.overlaysFor(usingStack, "eating",
                        usingArmForPose == HumanoidArm.LEFT));
        drinking.tick(itemBlocksLayers && !lavaDiving && drinkingNow, handedClip(animations, usingStack,
                        "drinking", usingArmForPose).clip(), 1.0F,
                animations.overlaysFor(usingStack, "drinking",
                        usingArmForPose == HumanoidArm.LEFT));
        boolean consumptionActive = itemBlocksLayers && !lavaDiving && (eatingNow || drinkingNow);
        previousHeadAim = headAim;
        headAim = consumptionActive
                ? Math.max(0.0F, headAim - 0.3333333F)
                : Math.min(1.0F, headAim + 0.125F);
        if (itemSequence.replacesFalling()) {
            fallingLayer.cancel();
            fallEffectLayer.cancel();
            fallingTransition.cancel();
        } else {
            fallingLayer.tick(falling, fallClip(animations, fallVariant));
            fallEffectLayer.tick(falling && fallVariant == FallVariant.EFFECT,
                    animations.action("falling_effect"));
        }
        divingIn.tick(diving, waterAirClip(animations));
        waterDiveAirLoop.tick(diving, waterLoopClip(animations));
        waterDivePose.tick(waterDiveContact && waterDivePose.hasClip()
                && !waterDivePose.finished());
        waterDiveLoop.tick(waterDiveLooping, waterLoopClip(animations));
        swim.tick(swimming, motion, swimmingSubmerged, swimInput,
                animations.action("swimming_surface"),
                animations.action("swimming_underwater"),
                animations.action("swimming_vertical"),
                animations.timerScale("swimming"),
                animations.numericSetting("swimming",
                        "sprint_playback_multiplier", 1.25F));
        lavaDivePose.tick(lavaDiving || lavaDiveContact, animations.action("lava_dive_pose"));
        lavaDiveAirEffect.tick(lavaDiving, animations.action("lava_dive_air_effect"));
        lavaDiveContactEffect.tick(lavaDiveContact, animations.action("lava_dive_contact_effect"));
        elytraNormal.tick(fallFlying, animations.action("elytra_normal"));
        elytraHighSpeedLoop.tick(fallFlying, animations.action("elytra_high_speed"));
        elytraRotate.tick(fallFlying, animations.action("elytra_rotate"));
        elytraHoldFirework.tick(fallFlying && elytraFireworkVisible,
                animations.action("elytra_firework_hold"));
        elytraUseFirework.tick(fallFlying && elytraUseFirework.hasClip()
                && !elytraUseFirework.finished());
        boolean crouchAvailable = !fallFlying && !creativeFlying && !climbing && !crawling && !falling
                && itemBlocksLayers && !surfaceOwned && !lavaDiving;
        boolean currentCrouching = crouchAvailable && player.isCrouching();
        if (currentCrouching && !signals.crouching) {
            signals.crouched = player.tickCount;
        } else if (!currentCrouching && signals.crouching) {
            signals.stoodUp = player.tickCount;
        }
        signals.crouching = currentCrouching;
        crouch.tick(crouchAvailable, player.isCrouching(),
                animations.action("crouch_enter"),
                animations.action("crouch"),
                animations.action("crouch_exit"),
                animations.timerScale("crouch"),
                animations.numericSetting("crouch", "additive", 0.0F) > 0.5F);
        fence.setTimerControl(timerControl(animations, ItemStack.EMPTY, "fence", fence));
        fence.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !surfaceOwned
                && !lavaDiving && onFence,
                animations.action("fence"));
        tickDeclarativeBlend(animations, mainHandOverlayStack,
                "hand_in", handIn.hasClip());
        tickDeclarativeBlend(animations, heldItemPoseStack,
                "pose", heldItemPose.isActive());
        tickDeclarativeBlend(animations, itemIdleStack,
                "idle", itemIdle.isActive());
        tickDeclarativeBlend(animations, mainHandOverlayStack,
                "mining", mining.isActive());
        tickDeclarativeBlend(animations, mainHandOverlayStack,
                "attack", punch.hasClip()
                        || toolSwing.hasClip() || swordAttack.hasClip());
        tickDeclarativeBlend(animations, mainHandOverlayStack,
                "throwable", throwableThrow.hasClip());
        tickDeclarativeBlend(animations, mainHandOverlayStack,
                "spear", spearCharge.isActive() || spearAttack.hasClip());
        tickDeclarativeBlend(animations, mainHandOverlayStack,
                "trident", tridentCharge.isActive() || tridentAttack.hasClip());
        tickDeclarativeBlend(animations, ItemStack.EMPTY,
                "fence", fence.isActive());
        walkOnWater.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !diving
                && !diveLanding && shallowWater, animations.action("walk_on_water"));
        creativeFly.tick(creativeFlying, animations.action("creative_fly"));
        double climbDelta = ClimbMotion.cycleDelta(player.onGround(),
                ClimbMotion.verticalDelta(player.getY(), player.yo),
                player.getX() - player.xo, player.getZ() - player.zo,
                player.onGround() && player instanceof LocalPlayer ? direction(player, Vec3.ZERO, 0.0F).magnitude : 0.0F);
        ClimbDirection climbingWay = climbing ? climbDirection(climbDelta) : ClimbDirection.STILL;
        signals.climbDirection = climbingWay == ClimbDirection.UP ? 1 : climbingWay == ClimbDirection.DOWN ? -1 : 0;
        climb.tick(climbing, climbingWay,
                climbTimerMultiplier(animations, climbDelta),
                animations.action("climbing"), animations.action("climb_up"),
                animations.action("climb_down"));
        boolean ambientAvailable = !fallFlying && !creativeFlying && !climbing && !crawling && !falling
                && !diving && !diveLanding && !surfaceOwned && !lavaDiving && !onFence && !shallowWater;
        boolean ambientEligible = ambientAvailable && !player.isUsingItem()
                && !manualMiningTick && !attackKey && !player.swinging
                && !jump.isPlaying() && !landing.isPlaying() && !runStop.isPlaying()
                && !runStart.isPlaying() && !runStageTransition.isPlaying() && !punch.isPlaying()
                && !toolSwing.isPlaying() && !swordAttack.isPlaying()
                && !useItemAction.isPlaying() && !hurt.isPlaying() && !handIn.isPlaying()
                && !itemSwitch.isPlaying() && !itemChangeLeft.isPlaying()
                && !itemChangeRight.isPlaying() && !crossbowCharge.isPlaying()
                && !crossbowChargeIdle.isActive() && !crossbowShoot.isPlaying()
                && !spearCharge.isActive() && !spearAttack.isPlaying() && !tridentCharge.isActive()
                && !tridentAttack.isPlaying() && !spyglassUse.isActive() && !shieldPose.isActive()
                && !armorHelmet.isPlaying() && !armorIn.isPlaying() && !mining.isActive()
                && !eating.isActive() && !drinking.isActive() && !cold.isPlaying()
                && !biomeEvent.isPlaying() && !SpatialGuiCompat.posesAvatar(player);
        boolean ambientArmed = grounded && ambientEligible && !movingVisual
                && !stickInput && !rawSprinting;
        boolean ambientActive = grounded && ambientAvailable && (movingVisual || stickInput || rawSprinting);
        tickAmbientAnimations(player, animations, ambientAvailable, ambientEligible,
                ambientArmed, ambientActive, stepOff && motion.y > 0.04D,
                heldSwingStarted, manualMiningTick, localEmoteId);
        signals.musicNearby = musicNearby;
        signals.stillSeconds = ambientStillSeconds;
        turnSettings = TurnInPlaceController.Settings.from(animations);
        turnCompatible = stationaryTurnCompatible(grounded, ambientAvailable, player.isCrouching());
        turnStationary = turnCompatible && !movingVisual && !stickInput && !rawSprinting;
        turnAction = player.isUsingItem() || manualMiningTick || attackKey
                || player.swinging || externalAttack || !itemSequence.allowsStationarySteps();
        for (OneShotLayer action : turnOwnedActions) {
            turnAction |= action.isPlaying();
        }
        for (LoopLayer action : turnOwnedLoops) {
            turnAction |= action.isActive();
        }
        for (HoldLayer action : turnOwnedHolds) {
            turnAction |= action.isActive();
        }
        turnUpperAllowed = ambientEligible && !externalAttack && !greeting.isPlaying();
        boolean groundInertiaAvailable = grounded && ambientAvailable
                && !player.isPassenger() && !player.isCrouching();
        turnLean.tick(player.tickCount, player.getYRot(), speed,
                signals.walkForward, signals.walkLeft, groundInertiaAvailable);
        directionChange.tick(player.tickCount, motion.x, motion.z,
                player.yBodyRot, groundInertiaAvailable);
        if (diveLanding && landing.finished()) {
            diveLanding = false;
        }
        stateTransition.tick();
        fallingTransition.tick();
        previousGrounded = grounded;
        airborneTicks = grounded ? 0 : airborneTicks + 1;
        if (grounded) {
            airborneFallDistance = 0.0F;
            airbornePeakDownSpeed = 0.0F;
        }
        tickPanelClip(player, animations);
        previousRawSprinting = rawSprinting;
        previousMovementInput = stickInput;
        previousSprintKeyDown = sprintHeld;
        previousAttackDown = attackKey;
        previousSwinging = player.swinging;
        previousSwingTime = player.swingTime;
    }

    private static final float ELYTRA_ROTATE_BLEND_IN_RATE = 8.0f;
    private static final float ELYTRA_ROTATE_BLEND_OUT_RATE = 6.0f;
    private static final float HAND_IN_BLEND_IN_RATE = 8.0f;
    private static final float HAND_IN_BLEND_OUT_RATE = 6.0f;
    private static final float HAND_IN_OUTRO_SECONDS = 1.0f / 3.0f;
    private static final float SPYGLASS_USE_BLEND_IN_RATE = 8.0f;
    private static final float SPYGLASS_USE_BLEND_OUT_RATE = 6.0f;
    private static final float ITEM_ACTION_BLEND_IN_RATE = 8.0f;
    private static final float ITEM_ACTION_BLEND_OUT_RATE = 6.0f;
    private static final float GREETING_BLEND_IN_RATE = 8.0f;
    private static final float GREETING_BLEND_OUT_RATE = 6.0f;
    private static final float GREETING_OUTRO_SECONDS = 1.0f / 3.0f;
    private static final float STATUS_BLEND_IN_RATE = 4.0f;
    private static final float STATUS_BLEND_OUT_RATE = 5.0f;

    private record WeightedClip(AnimationLibrary.Clip clip, float weight, String layer,
                                String mode, boolean idleClock, List<AnimationLibrary.ResolvedOverlay> overlays, boolean reverse) {
        private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock,
                             List<AnimationLibrary.ResolvedOverlay> overlays) {
            this(clip, weight, layer, mode, idleClock, overlays, false);
        }

        private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock) {
            this(clip, weight, layer, mode, idleClock, List.of());
        }
    }

    public void apply(AbstractClientPlayer player, PlayerModel model, AnimationLibrary animations, float partialTick) {
        activeAnimationLibrary = animations;
        if (player != null && model != null && animations != null) {
            PlayerModelRoot.reset(model);
            float renderMotion = alignmentActive ? 0.0f : Mth.lerp(partialTick, previousMotion, motion);
            float renderSprint = alignmentActive ? 0.0f : Mth.lerp(partialTick, previousSprint, sprint);
            float renderWalkStrength = alignmentActive ? 0.0f
                    : Mth.lerp(partialTick, previousWalkStrength, walkStrength);
            float renderLandingLocomotion = alignmentActive ? 0.0f
                    : Mth.lerp(partialTick, previousLandingLocomotion, landingLocomotion);
            float renderCrawlSpeed = Mth.lerp(partialTick, previousCrawlSpeed, crawlSpeed);
            float renderIdlePhase = lerpWrapped(previousIdlePhase, idlePhase, partialTick);
            float renderPhase = alignmentActive ? Mth.lerp(partialTick, previousAlignmentPhase, alignmentPhase)
                    : crawling ? lerpWrapped(previousCrawlPhase, crawlPhase, partialTick)
                    : creativeFlying ? lerpWrapped(previousFlyIdlePhase, flyIdlePhase, partialTick)
                    : lerpWrapped(previousPhase, phase, partialTick);
            List<WeightedClip> ground;
            if (alignmentActive) {
                AnimationLibrary.Clip clip = animations.action("alignment");
                ground = clip == null ? List.of()
                        : List.of(new WeightedClip(clip, 1.0f, "calibration", "exclusive", false));
            } else if (passengerAnimating) {
                ground = List.of();
            } else if (!elytraFlying && !creativeFlying && !climbing && !crawling && !falling && !diving && !diveLanding
                    && !swimming && !waterDiveContact && !waterDiveLooping && !lavaDiving && !lavaDiveContact) {
                ground = buildGroundBlend(animations, partialTick, renderPhase, renderMotion, renderSprint,
                        renderWalkStrength);
            } else {
                // Special movement states: crawl blend, otherwise the idle clip as base.
                AnimationLibrary.Clip idle = animations.action("idle");
                ground = crawling ? buildCrawlBlend(animations, partialTick, renderCrawlSpeed)
                        : idle == null ? List.of() : List.of(new WeightedClip(idle, 1.0f, "idle", idleBaseRole(), true));
            }
            applyBone(PlayerModelRoot.root(model), "root", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            applyPair(model.head, model.hat, "head", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            applyPair(model.body, model.jacket, "body", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            applyPair(model.rightArm, model.rightSleeve, "right_arm", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            applyPair(model.leftArm, model.leftSleeve, "left_arm", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            applyPair(model.rightLeg, model.rightPants, "right_leg", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            applyPair(model.leftLeg, model.leftPants, "left_leg", ground, renderPhase, renderIdlePhase, partialTick,
                    renderLandingLocomotion);
            poseFace(animations, ground, renderPhase, renderIdlePhase, partialTick, renderLandingLocomotion);
            elytraAlignment.apply(PlayerModelRoot.root(model), elytraFlying, player.getBbHeight(), player.getScale(),
                    elytraRotate.renderWeight(partialTick),
                    OneShotLayer.smootherStep(Mth.lerp(partialTick, previousElytraHighSpeed, elytraHighSpeed)),
                    animations.action("elytra_rotate"), animations.action("elytra_normal"),
                    animations.action("elytra_high_speed"));
            swimAlignment.apply(PlayerModelRoot.root(model), Mth.lerp(partialTick, player.yo, player.getY()),
                    player.getScale(), partialTick);
            if (!AvatarRenderStateTracker.inGuiDoll()) {
                turnLean.apply(PlayerModelRoot.root(model), partialTick, directionChange.pitch(partialTick),
                        directionChange.roll(partialTick));
            }
            return;
        }
    }

    public float swimmingCameraEyeHeight(AbstractClientPlayer player, float partialTick, float vanillaEyeHeight) {
        if (!swimAlignment.active()) {
            return vanillaEyeHeight;
        }
        return swimAlignment.cameraEyeHeight(Mth.lerp(partialTick, player.yo, player.getY()), player.getScale(),
                partialTick, vanillaEyeHeight);
    }

    public Map<String, float[]> faceBones() {
        return System.nanoTime() - faceBonesAt < 250000000L ? faceBones : Map.of();
    }

    private void poseFace(AnimationLibrary animations, List<WeightedClip> ground, float renderPhase,
            float renderIdlePhase, float partialTick, float landing) {
        faceBones.clear();
        for (String bone : animations.faceBones()) {
            Pose pose = composePose(bone, ground, renderPhase, renderIdlePhase, partialTick, landing);
            lastRenderedPoses.put(bone, pose.copy());
            // Only publish bones that are actually offset.
            if (!(Math.abs(pose.position.x) > 1e-05f) && !(Math.abs(pose.position.y) > 1e-05f)) {
                continue;
            }
            faceBones.put(bone, new float[]{pose.position.x, pose.position.y});
        }
        faceBonesAt = System.nanoTime();
    }

    public boolean isEmotePlaying() {
        return greeting.isPlaying();
    }

    public boolean isAlignmentActive() {
        return alignmentActive;
    }

    public float headAimWeight(float partialTick) {
        float weight = OneShotLayer.smootherStep(Mth.lerp(partialTick, previousHeadAim, headAim));
        // The spyglass layer suppresses head aim while it animates the head.
        boolean ownsHead = spyglassUse.clip != null && (spyglassUse.clip.bones().containsKey("head")
                || spyglassUse.overlays.stream()
                .anyMatch(overlay -> overlay.appliesTo("head") && overlay.clip().bones().containsKey("head")));
        return weight * (ownsHead ? 1.0f - spyglassUse.renderWeight(partialTick) : 1.0f);
    }

    boolean stationaryTurnCompatible(boolean grounded, boolean environmentFree, boolean crouching) {
        return grounded && environmentFree && !crouching && !statusIdle.isActive();
    }

    public void prepareStationaryTurning(PlayerPoseState state, float lookYaw, float lookPitch, double seconds,
            boolean cameraOwnsYaw) {
        state.bodyRot = turnInPlace.update(state.bodyRot, lookYaw, lookPitch, seconds, turnCompatible && !cameraOwnsYaw,
                turnStationary, turnAction, turnSettings);
        if (turnCompatible && !cameraOwnsYaw && turnSettings.enabled()) {
            state.yRot = Mth.wrapDegrees(lookYaw - state.bodyRot);
        }
    }

    public void applyStationaryTurning(PlayerModel model, float partialTick) {
        float upper = turnUpperAllowed && !externalAttack ? 1.0f : 0.0f;
        float legs = externalAttack ? 0.0f : 1.0f;
        turnInPlace.apply(model, legs * stationaryBoneRetain("left_leg", partialTick),
                legs * stationaryBoneRetain("right_leg", partialTick),
                upper * stationaryBoneRetain("left_arm", partialTick),
                upper * stationaryBoneRetain("right_arm", partialTick),
                upper * stationaryBoneRetain("body", partialTick), upper * stationaryBoneRetain("head", partialTick));
    }

    // How much of the turn-in-place pose a bone keeps: 1 minus the strongest layer that owns the bone.
    private float stationaryBoneRetain(String bone, float partialTick) {
        boolean leg = bone.equals("left_leg") || bone.equals("right_leg");
        float owned = leg && itemSequence.allowsStationarySteps() ? 0.0f
                : itemSequence.sample(bone, partialTick).weight();
        if (!leg || crossbowVisualPhase.equals("charge") || crossbowVisualPhase.equals("hold")
                || crossbowVisualPhase.equals("shoot")) {
            owned = Math.max(owned, crossbowVisual.sample(bone, partialTick).weight());
        }
        for (OneShotLayer layer : turnOwnedActions) {
            if (ClipSequencePlayer.hasTrack(layer.clip, bone)) {
                owned = Math.max(owned, layer.sample(bone, partialTick).weight);
            }
        }
        for (LoopLayer layer : turnOwnedLoops) {
            if (ClipSequencePlayer.hasTrack(layer.clip, bone)) {
                owned = Math.max(owned, layer.sample(bone, partialTick).weight);
            }
        }
        for (HoldLayer layer : turnOwnedHolds) {
            if (ClipSequencePlayer.hasTrack(layer.clip, bone)) {
                owned = Math.max(owned, layer.sample(bone, partialTick).weight);
            }
        }
        if (leg) {
            return 1.0f - Math.clamp(owned, 0.0f, 1.0f);
        }
        String heldBone = heldItemPoseMirrored ? oppositeBone(bone) : bone;
        if (ClipSequencePlayer.hasTrack(heldItemPose.clip, heldBone)) {
            owned = Math.max(owned,
                    withDeclarativeBlend(heldItemPoseStack, "pose",
                    sampleHanded(heldItemPose, bone, partialTick, heldItemPoseMirrored), partialTick).weight);
        }
        String idleBone = itemIdleMirrored ? oppositeBone(bone) : bone;
        if (ClipSequencePlayer.hasTrack(itemIdle.clip, idleBone)) {
            owned = Math.max(owned,
                    withDeclarativeBlend(itemIdleStack, "idle",
                    sampleHanded(itemIdle, bone, partialTick, itemIdleMirrored), partialTick).weight);
        }
        return 1.0f - Math.clamp(owned, 0.0f, 1.0f);
    }

    public float crouchRenderAmount(float partialTick) {
        return crouch.renderAmount(partialTick);
    }

    public boolean isSwimmingActive() {
        return swimming;
    }

    public boolean isElytraFlyingActive() {
        return elytraFlying;
    }

    public boolean isPassengerAnimationActive() {
        return passengerAnimating;
    }

    public boolean isTimedPoseActive() {
        return timedPoseItem != null && timedPoseRemainingSeconds > 0.0f
                && (handIn.hasClip() || heldItemPose.isActive());
    }

    public AnimationLibrary.CameraProfile timedPoseCameraProfile(AnimationLibrary animations) {
        if (isTimedPoseActive() && animations != null) {
            return animations.cameraProfile(new ItemStack(timedPoseItem), "throwable_camera");
        }
        return emptyCameraProfile();
    }

    private static AnimationLibrary.CameraProfile emptyCameraProfile() {
        return new AnimationLibrary.CameraProfile(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
        private static OverlayPose none() {
            return new OverlayPose(AnimationLibrary.Pose.identity(), 0.0f);
        }
    }

    public record ItemPose(Vector3f position, Vector3f rotation, Vector3f scale) {
        public static ItemPose identity() {
            return new ItemPose(new Vector3f(), new Vector3f(), new Vector3f(1.0f, 1.0f, 1.0f));
        }
    }

    public ItemPose itemPose(final String bone, final float partialTick) {
        if (ridingPassenger) {
            final ClipSequencePlayer.Sample sampled = ridingActions.sample(bone, partialTick);
            final AnimationLibrary.Pose pose = ClipSequencePlayer.compose(AnimationLibrary.Pose.identity(), sampled, 0.0f);
            return new ItemPose(pose.position(), pose.rotation(), pose.scale());
        }
        final AnimationLibrary animations = activeAnimationLibrary;
        if (creativeFlying && !alignmentActive && !passengerAnimating) {
            final Pose flying = applyFlyingAttacks(Pose.identity(), bone, partialTick);
            return finishItemPose(bone, applyItemSequence(flying, bone, partialTick), partialTick);
        }
        if (!alignmentActive && !passengerAnimating && !crawling && !diving && !diveLanding && !waterDiveContact
                && !waterDiveLooping && !lavaDiving && !lavaDiveContact) {
            if (falling) {
                return finishItemPose(bone, applyItemSequence(Pose.identity(), bone, partialTick), partialTick);
            }
            Pose pose = Pose.identity();
            if (elytraFlying) {
                pose = applyElytraFirework(pose, bone, partialTick);
                pose = applyFlyingAttacks(pose, bone, partialTick);
                return finishItemPose(bone, applyItemSequence(pose, bone, partialTick), partialTick);
            }
            if (!swimming && !climbing) {
                final OverlayPose equipPose = withDeclarativeBlend(mainHandOverlayStack, "hand_in",
                        sampleHanded(handIn, bone, partialTick, handInMirrored), partialTick);
                OverlayPose heldPose = withDeclarativeBlend(heldItemPoseStack, "pose",
                        sampleHanded(heldItemPose, bone, partialTick, heldItemPoseMirrored), partialTick);
                heldPose = new OverlayPose(heldPose.pose,
                        HeldPoseRules.underAction(heldPose.weight, primaryActionCover(bone, partialTick)));
                final OverlayPose itemIdlePose = withDeclarativeBlend(itemIdleStack, "idle",
                        sampleHanded(itemIdle, bone, partialTick, itemIdleMirrored), partialTick);
                final OverlayPose useItemPose = sampleHanded(useItemAction, bone, partialTick, useItemActionMirrored);
                final OverlayPose throwableThrowPose = withDeclarativeBlend(mainHandOverlayStack, "throwable",
                        sampleHanded(throwableThrow, bone, partialTick, throwableThrowMirrored), partialTick);
                final boolean handInToHeldPose = handInOwnsPose && handIn.hasClip() && heldPose.weight > 1.0E-4f;
                final OverlayPose switchPose = itemSwitch.sample(bone, partialTick);
                final OverlayPose leftChangePose = itemChangeLeft.sample(bone, partialTick);
                final OverlayPose rightChangePose = itemChangeRight.sample(bone, partialTick);
                final boolean throwableReleaseOwnsPose = throwableThrow.hasClip();
                if (throwableReleaseOwnsPose) {
                    addExclusiveOverlays(pose, fadeUnderRelease(equipPose, throwableThrowPose),
                            fadeUnderRelease(heldPose, throwableThrowPose), throwableThrowPose);
                } else if (handInToHeldPose) {
                    addExclusiveOverlays(pose, handInForHandoff(bone, partialTick), heldPose);
                } else {
                    addOverlay(pose, equipPose);
                }
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "hand_in", handInLeft, bone,
                        handIn.clip, handIn.renderTime(partialTick), equipPose.weight);
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "throwable", throwableThrowLeft,
                        bone, throwableThrow.clip, throwableThrow.renderTime(partialTick), throwableThrowPose.weight);
                addOverlay(pose, switchPose);
                addOverlay(pose, leftChangePose);
                addOverlay(pose, rightChangePose);
                addOverlay(pose, sampleHanded(musicListening, bone, partialTick, musicMirrored));
                if (!throwableReleaseOwnsPose && !handInToHeldPose) {
                    addOverlay(pose, heldPose);
                }
                pose = applyConfiguredOverlays(pose, animations, heldItemPoseStack, "pose", heldItemPoseLeft, bone,
                        heldItemPose.clip, heldItemPose.renderTime(partialTick), heldPose.weight);
                addOverlay(pose, itemIdlePose);
                pose = applyConfiguredOverlays(pose, animations, itemIdleStack, "idle", itemIdleLeft, bone,
                        itemIdle.clip, itemIdle.renderTime(partialTick), itemIdlePose.weight);
                addOverlay(pose, sampleHanded(mapViewPose, bone, partialTick, mapViewPoseMirrored));
                final OverlayPose miningItemPose = withDeclarativeBlend(mainHandOverlayStack, "mining",
                        sampleHanded(mining, bone, partialTick, miningMirrored), partialTick);
                final OverlayPose toolSwingItemPose = withDeclarativeBlend(mainHandOverlayStack, "attack",
                        sampleHanded(toolSwing, bone, partialTick, toolSwingMirrored), partialTick);
                final OverlayPose punchItemPose = withDeclarativeBlend(mainHandOverlayStack, "attack",
                        sampleHanded(punch, bone, partialTick, punchMirrored), partialTick);
                final OverlayPose swordAttackItemPose = withDeclarativeBlend(mainHandOverlayStack, "attack",
                        swordAttack.sample(bone, partialTick), partialTick);
                if (!throwableReleaseOwnsPose) {
                    addExclusiveActionOverlays(pose, miningItemPose, toolSwingItemPose, punchItemPose,
                            swordAttackItemPose);
                }
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "mining", mainHandOverlayLeft,
                        bone, mining.clip, mining.renderTime(partialTick), miningItemPose.weight);
                pose = applyActiveAttackOverlays(pose, animations, bone, partialTick, toolSwingItemPose, punchItemPose,
                        swordAttackItemPose);
                addConsumptionOverlay(pose, bone, sampleConsumption(eating, bone, partialTick, eatingLeft));
                addConsumptionOverlay(pose, bone, sampleConsumption(drinking, bone, partialTick, drinkingLeft));
                if (!throwableReleaseOwnsPose) {
                    addOverlay(pose, useItemPose);
                }
                pose = applyCrossbowVisual(pose, bone, partialTick);
                addOverlay(pose, sampleHanded(spearCharge, bone, partialTick, spearChargeLeft));
                addOverlay(pose, sampleHanded(spearAttack, bone, partialTick, spearAttackLeft));
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "spear", spearChargeLeft, bone,
                        spearCharge.clip, spearCharge.renderTime(partialTick), spearCharge.renderWeight(partialTick));
                addOverlay(pose, sampleHanded(tridentCharge, bone, partialTick, tridentChargeLeft));
                addOverlay(pose, sampleHanded(tridentAttack, bone, partialTick, tridentAttackLeft));
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "trident", tridentChargeLeft,
                        bone, tridentCharge.clip, tridentCharge.renderTime(partialTick),
                        tridentCharge.renderWeight(partialTick));
                pose = applySpyglassPose(pose, bone, partialTick);
                addOverlay(pose, shieldPose.sample(bone, partialTick));
                addOverlay(pose, hurt.sample(bone, partialTick));
                pose = applyItemSequence(pose, bone, partialTick);
                pose = stateTransition.apply(bone, pose, partialTick);
                lastRenderedPoses.put(bone, pose.copy());
                final Vector3f scale = new Vector3f(pose.scaleDelta).add(1.0f, 1.0f, 1.0f);
                // While an equip or item-change clip plays, its scale replaces the blended one.
                if (handIn.isPlaying()) {
                    scale.set(equipPose.pose.scale());
                } else if (itemSwitch.isPlaying()) {
                    scale.set(switchPose.pose.scale());
                } else if (itemChangeLeft.isPlaying() && "left_item".equals(bone)) {
                    scale.set(leftChangePose.pose.scale());
                } else if (itemChangeRight.isPlaying() && "right_item".equals(bone)) {
                    scale.set(rightChangePose.pose.scale());
                }
                return new ItemPose(new Vector3f(pose.position), new Vector3f(pose.rotation), scale);
            }
            pose = applyRetainedAction(pose, bone, "mining", mining.clip, miningMirrored,
                    sampleHanded(mining, bone, partialTick, miningMirrored));
            pose = applyRetainedAttacks(pose, bone, partialTick, false);
            addOverlay(pose, sampleHanded(useItemAction, bone, partialTick, useItemActionMirrored));
            return finishItemPose(bone, applyItemSequence(pose, bone, partialTick), partialTick);
        }
        return finishItemPose(bone, applyItemSequence(Pose.identity(), bone, partialTick), partialTick);
    }

    private ItemPose finishItemPose(final String bone, final Pose pose, final float partialTick) {
        final Pose renderedPose = stateTransition.apply(bone, pose, partialTick);
        lastRenderedPoses.put(bone, renderedPose.copy());
        return new ItemPose(new Vector3f(renderedPose.position), new Vector3f(renderedPose.rotation),
                new Vector3f(renderedPose.scaleDelta).add(1.0f, 1.0f, 1.0f));
    }

    private List<WeightedClip> buildGroundBlend(final AnimationLibrary animations, final float partialTick,
            final float renderPhase, final float renderMotion, final float renderSprint,
            final float renderWalkStrength) {
        final List<WeightedClip> clips = new ArrayList<>(7);
        add(clips, poseIdleForCurrentState(animations), 1.0f - renderMotion);
        float forwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousForward, forward));
        float backwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousBackward, backward));
        float leftWeight = Math.max(0.0f, Mth.lerp(partialTick, previousLeft, left));
        float rightWeight = Math.max(0.0f, Mth.lerp(partialTick, previousRight, right));
        final float directionTotal = forwardWeight + backwardWeight + leftWeight + rightWeight;
        // Direction weights together add up to the motion amount.
        if (directionTotal > 1.0E-4f) {
            final float scale = renderMotion / directionTotal;
            forwardWeight *= scale;
            backwardWeight *= scale;
            leftWeight *= scale;
            rightWeight *= scale;
        }
        final AnimationLibrary.Clip sprintOverlay = animations.action("walking_sprint_overlay");
        if (sprintOverlay != null) {
            final MovementTuning.Directions sprintDirections = MovementTuning.sprintDirections(forwardWeight,
                    backwardWeight, leftWeight, rightWeight, renderSprint);
            forwardWeight = sprintDirections.forward();
            backwardWeight = sprintDirections.backward();
            leftWeight = sprintDirections.left();
            rightWeight = sprintDirections.right();
        }
        final Map<String, Float> variables = new HashMap<>();
        variables.put("limb_speed", renderMotion);
        variables.put("crouch_modifier", crouch.renderAmount(partialTick));
        variables.put("sprint_weight", renderSprint);
        variables.put("rare_run", rareRunActive ? 1.0f : 0.0f);
        variables.put("sprint_elapsed", Mth.lerp(partialTick, previousSprintElapsed, sprintElapsed));
        variables.put("locomotion_phase", renderPhase);
        variables.put("stride_distance", Mth.lerp(partialTick, previousStrideDistance, strideDistance));
        variables.put("forward", forwardWeight);
        variables.put("backward", backwardWeight);
        variables.put("left", leftWeight);
        variables.put("right", rightWeight);
        addLocomotion(clips, animations, "walk_forward", forwardWeight * (1.0f - renderSprint), variables);
        addLocomotion(clips, animations, "run_forward", forwardWeight * renderSprint, variables);
        addLocomotion(clips, animations, "walk_backward", backwardWeight, variables,
                animations.numericSetting("walking", "reverse_backward", 0.0f) > 0.5f ? "reverse_cycle"
                        : "normalized_blend");
        addLocomotion(clips, animations, "sidestep_left", leftWeight, variables);
        addLocomotion(clips, animations, "sidestep_right", rightWeight, variables);
        if (sprintOverlay != null && renderSprint * renderMotion > 1.0E-4f) {
            clips.add(new WeightedClip(sprintOverlay, renderSprint * renderMotion, "sprint_overlay", "additive_sprint",
                    false));
        }
        return clips;
    }

    private List<WeightedClip> buildCrawlBlend(final AnimationLibrary animations, final float partialTick,
            final float renderCrawlSpeed) {
        final List<WeightedClip> clips = new ArrayList<>(4);
        float forwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlForward, crawlForward));
        float backwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlBackward, crawlBackward));
        float leftWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlLeft, crawlLeft));
        float rightWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlRight, crawlRight));
        float total = forwardWeight + backwardWeight + leftWeight + rightWeight;
        // Without any direction the crawl falls back to the forward clip.
        if (total <= 1.0E-4f) {
            total = 1.0f;
            forwardWeight = 1.0f;
        }
        forwardWeight /= total;
        backwardWeight /= total;
        leftWeight /= total;
        rightWeight /= total;
        final Map<String, Float> variables = new HashMap<>();
        variables.put("limb_speed", renderCrawlSpeed);
        variables.put("crouch_modifier", 1.0f);
        variables.put("sprint_weight", 0.0f);
        variables.put("forward", forwardWeight);
        variables.put("backward", backwardWeight);
        variables.put("left", leftWeight);
        variables.put("right", rightWeight);
        addLocomotion(clips, animations, "crawl_forward", forwardWeight, variables, "crawl_root_relative");
        addLocomotion(clips, animations, "crawl_backward", backwardWeight, variables, "crawl_root_relative");
        addLocomotion(clips, animations, "crawl_left", leftWeight, variables, "crawl_root_relative");
        addLocomotion(clips, animations, "crawl_right", rightWeight, variables, "crawl_root_relative");
        return clips;
    }

    private static void addLocomotion(final List<WeightedClip> clips, final AnimationLibrary animations,
            final String action, final float baseWeight, final Map<String, Float> sharedVariables) {
        addLocomotion(clips, animations, action, baseWeight, sharedVariables, "normalized_blend");
    }

    private static void addLocomotion(final List<WeightedClip> clips, final AnimationLibrary animations,
            final String action, final float baseWeight, final Map<String, Float> sharedVariables,
            final String mode) {
        if (baseWeight <= 1.0E-4f) {
            return;
        }
        final Map<String, Float> variables = new HashMap<>(sharedVariables);
        variables.put("direction_weight", baseWeight);
        for (final AnimationLibrary.LocomotionClip candidate : animations.locomotion(action, variables)) {
            final float weight = baseWeight * candidate.multiplier();
            if (candidate.clip() != null && weight > 1.0E-4f) {
                clips.add(new WeightedClip(candidate.clip(), weight, "ground", mode, false, candidate.overlays(),
                        candidate.reverse()));
                if (candidate.add() != null) {
                    clips.add(new WeightedClip(candidate.add(), weight, "ground_add", "additive_gait", false,
                            List.of(), candidate.reverse()));
                }
            }
        }
    }

    private AnimationLibrary.Clip poseIdleForCurrentState(final AnimationLibrary animations) {
        if (creativeFlying) {
            return animations.poseIdle("creative_fly");
        }
        if (diving) {
            return animations.action("idle");
        }
        if (falling) {
            return animations.poseIdle("falling");
        }
        if (climbing) {
            return animations.poseIdle("climb_up");
        }
        if (walkOnWater.isActive()) {
            return animations.poseIdle("walk_on_water");
        }
        if (fence.isActive()) {
            return animations.poseIdle("fence");
        }
        if (crouch.isActive() && !crouch.singlePose()) {
            return animations.poseIdle("crouch");
        }
        return animations.action("idle");
    }

    public void applyClip(final PlayerModel model, final AnimationLibrary.Clip clip, final float time) {
        PlayerModelRoot.reset(model);
        applyClipBone(PlayerModelRoot.root(model), clip, "root", time);
        applyClipBone(model.head, clip, "head", time);
        applyClipBone(model.body, clip, "body", time);
        applyClipBone(model.rightArm, clip, "right_arm", time);
        applyClipBone(model.leftArm, clip, "left_arm", time);
        applyClipBone(model.rightLeg, clip, "right_leg", time);
        applyClipBone(model.leftLeg, clip, "left_leg", time);
        faceBones.clear();
        for (final String bone : clip.bones().keySet()) {
            if (bone.startsWith("face_")) {
                final Vector3f position = clip.sample(bone, time).position();
                // Face bones resting at the origin are left out.
                if (!(Math.abs(position.x) > 1.0E-5f) && !(Math.abs(position.y) > 1.0E-5f)) {
                    continue;
                }
                faceBones.put(bone, new float[]{position.x, position.y});
            }
        }
        faceBonesAt = System.nanoTime();
    }

    private static void applyClipBone(final ModelPart part, final AnimationLibrary.Clip clip, final String bone,
            final float time) {
        apply(part, Pose.from(clip.sample(bone, time)));
    }

    private void applyPair(final ModelPart main, final ModelPart overlay, final String bone,
            final List<WeightedClip> ground, final float renderPhase, final float renderIdlePhase,
            final float partialTick, final float landingLocomotionWeight) {
        final Pose pose = composePose(bone, ground, renderPhase, renderIdlePhase, partialTick,
                landingLocomotionWeight);
        lastRenderedPoses.put(bone, pose.copy());
        apply(main, pose);
    }

    private void applyBone(final ModelPart part, final String bone, final List<WeightedClip> ground,
            final float renderPhase, final float renderIdlePhase, final float partialTick,
            final float landingLocomotionWeight) {
        final Pose pose = composePose(bone, ground, renderPhase, renderIdlePhase, partialTick,
                landingLocomotionWeight);
        lastRenderedPoses.put(bone, pose.copy());
        apply(part, pose);
    }

	private Pose composePose(String bone, List<WeightedClip> ground, float renderPhase, float renderIdlePhase, float partialTick, float landingLocomotionWeight) {
		AnimationLibrary library = this.activeAnimationLibrary;
		OverlayPose diveLoop;
		Pose groundPose = this.sampleGround(bone, ground, renderPhase, renderIdlePhase, partialTick);
		Pose pose = groundPose.copy();
		if (this.passengerAnimating) {
			OverlayPose passengerBasePose = this.passengerPose.sample(bone, partialTick);
			this.addOverlay(pose, passengerBasePose);
			if ("root".equals(bone)) {
				pose.position.y -= this.passengerRootVerticalOrigin * passengerBasePose.weight;
			}
			float moving = OneShotLayer.smootherStep(Mth.lerp(partialTick,
					this.previousPassengerMoving,
					this.passengerMoving));
			OverlayPose passengerSeated = this.passengerIdle.sample(bone, partialTick);
			OverlayPose passengerWalking = this.passengerFast.sample(bone, partialTick);
			if (passengerSeated.weight > 0.0001F && !(this.activePassengerVehicle instanceof Boat)) {
				pose.add(Pose.from(passengerSeated.pose), passengerSeated.weight * (1.0F - moving) * this.passengerIdleStrength);
			}
			if (passengerWalking.weight > 0.0001F) {
				pose.add(Pose.from(passengerWalking.pose), passengerWalking.weight * moving);
			}
			if ("root".equals(bone)) {
				pose.position.y -= this.passengerRiderVerticalOffset;
			}
			this.applyVehicleHold(bone, pose, partialTick);
			return this.stateTransition.apply(bone, pose, partialTick);
		}
		if (this.elytraFlying) {
			diveLoop = this.sampleElytraLoop(bone, partialTick);
			pose = this.blendOverride(pose, diveLoop);
			diveLoop = this.elytraRotate.sample(bone, partialTick);
			if (diveLoop.weight > 0.0001F) {
				pose.add(Pose.from(diveLoop.pose), diveLoop.weight);
			}
			pose = this.applyElytraFirework(pose, bone, partialTick);
			pose = this.applyFlyingAttacks(pose, bone, partialTick);
			float roll = Mth.lerp(partialTick, this.previousElytraBank, this.elytraBank);
			if ("root".equals(bone)) {
				pose.rotation.z += roll;
			}
			return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
		}
		if (this.creativeFlying) {
			diveLoop = this.creativeFly.sample(bone, partialTick);
			if (diveLoop.weight > 0.0001F) {
				pose.add(Pose.from(diveLoop.pose), diveLoop.weight);
			}
			float pitch = Mth.lerp(partialTick, this.previousFlyPitch, this.flyPitch);
			float roll = Mth.lerp(partialTick, this.previousFlyRoll, this.flyRoll);
			if ("root".equals(bone)) {
				pose.rotation.x += pitch;
				pose.rotation.z += roll;
			} else if ("head".equals(bone)) {
				Quaternionf inverse = new Quaternionf().rotationZYX((float)Math.toRadians(roll), 0.0F, (float)Math.toRadians(pitch)).invert();
				Vector3f correction = QuaternionAngles.zyx(inverse);
				pose.rotation.add((float)Math.toDegrees(correction.x), (float)Math.toDegrees(correction.y), (float)Math.toDegrees(correction.z));
			}
			pose = this.applyFlyingAttacks(pose, bone, partialTick);
			return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
		}
		OverlayPose diveFloat = this.climb.sample(bone, partialTick);
		if (!this.climbing && !(diveFloat.weight > 0.0001F)) {
			if (this.crawling) {
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.diving) {
				diveLoop = this.divingIn.sample(bone, partialTick);
				OverlayPose divePush = this.jump.sample(bone, partialTick);
				pose = this.blendOverride(pose, new OverlayPose(divePush.pose, divePush.weight * DIVE_LAUNCH_JUMP_INFLUENCE));
				if (diveLoop.weight > 0.0001F) {
					pose.add(Pose.from(diveLoop.pose), diveLoop.weight);
				}
				this.addOverlay(pose, this.waterDiveAirLoop.sample(bone, partialTick));
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.waterDiveContact) {
				pose = this.blendOverride(pose, this.waterDivePose.sample(bone, partialTick));
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.waterDiveLooping) {
				pose = this.waterDiveLoopPose(pose, bone, partialTick);
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.swimming) {
				pose = this.blendOverride(pose, this.swim.sample(bone, partialTick));
				if ("root".equals(bone)) pose.rotation.x += Mth.lerp(partialTick, this.previousSwimPitch, this.swimPitch);
				pose = this.applyWaterEntryRecovery(pose, bone, partialTick);
				float swimArmRetain = Math.min(this.swimmingActionArmRetain(bone, partialTick), this.swimmingItemUseArmRetain(bone, partialTick));
				if (swimArmRetain < 0.9999F) pose.multiply(swimArmRetain);
				pose = this.applyRetainedAction(pose, bone, "mining", this.mining.clip, this.miningMirrored, this.sampleHanded(this.mining, bone, partialTick, this.miningMirrored));
				pose = this.applyRetainedAttacks(pose, bone, partialTick, false);
				this.addOverlay(pose, this.sampleHanded(this.useItemAction, bone, partialTick, this.useItemActionMirrored));
				pose = this.applyHandItemUse(pose, bone, partialTick);
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.lavaDiving || this.lavaDiveContact) {
				OverlayPose lavaPose = this.lavaDivePose.sample(bone, partialTick);
				if (lavaPose.weight > 0.0001F) {
					pose.add(Pose.from(lavaPose.pose), lavaPose.weight);
				}
				diveFloat = this.lavaDiving ? this.lavaDiveAirEffect.sample(bone, partialTick) : this.lavaDiveContactEffect.sample(bone, partialTick);
				if (diveFloat.weight > 0.0001F) {
					pose.add(Pose.from(diveFloat.pose), diveFloat.weight);
				}
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.itemSequence.replacesFalling()) {
				return this.stateTransition.apply(bone, this.applyItemSequence(Pose.identity(), bone, partialTick), partialTick);
			}
			if (this.falling) {
				OverlayPose fall = this.jump.sample(bone, partialTick);
				if (fall.weight > 0.0001F) pose = this.blendOverride(pose, fall);
				fall = this.fallingLayer.sample(bone, partialTick);
				pose = this.blendOverride(pose, fall);
				OverlayPose effect = this.fallEffectLayer.sample(bone, partialTick);
				if (effect.weight > 0.0001F) pose.add(Pose.from(effect.pose), effect.weight);
				return this.fallingTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			if (this.diveLanding) {
				diveFloat = this.sampleLanding(bone, partialTick);
				pose = this.blendOverride(pose, diveFloat);
				return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
			}
			pose = this.applyWaterEntryRecovery(pose, bone, partialTick);
			pose = this.blendOverride(pose, this.statusIdle.sample(bone, partialTick));
			boolean jumping = this.jump.renderWeight(partialTick) > 0.0001F;
			boolean sprinting = Mth.lerp(partialTick, this.previousSprint, this.sprint) >= 0.5F;
			float coldRetain = this.isColdUpperBodyBone(bone)
					? this.configuredRetain(
							this.cold.renderWeight(partialTick),
							this.coldLocomotionInfluence,
							sprinting,
							jumping)
					: 1.0F;
			float swingRetain = this.armSwingSuppressionWeight(bone, partialTick);
			float swingSuppression = Math.min(this.actionArmGroundRetain(bone, partialTick),
					1.0F - swingRetain);
			float actionRetain = Math.min(
					Math.min(coldRetain, swingSuppression),
					this.lungeGroundRetain(bone, partialTick));
			if (actionRetain < 0.9999F) {
				groundPose.multiply(actionRetain);
				if ("right_arm".equals(bone) || "left_arm".equals(bone)) {
					Pose walkingArm = this.sampleGround(
							bone,
							ground,
							renderPhase,
							renderIdlePhase,
							partialTick,
							true);
					float carryWeight = Math.min(
							1.0F - actionRetain,
							Math.max(this.bothHandsWeight(bone, partialTick), swingRetain))
							* Math.min(coldRetain, this.lungeGroundRetain(bone, partialTick));
					groundPose.add(walkingArm, carryWeight);
				}
				pose = groundPose.copy();
			}
			float singleHandWeight = !"right_arm".equals(bone) && !"left_arm".equals(bone)
					? 1.0F
					: 1.0F - this.bothHandsWeight(bone, partialTick);
			OverlayPose jumpPose = this.jump.sample(bone, partialTick);
			if (swingRetain > 0.0001F) {
				AnimationLibrary.Pose carriedJump = this.jump.poses.sampleCarry(bone, partialTick);
				AnimationLibrary.Pose jumpResult = ClipSequencePlayer.mix(jumpPose.pose, carriedJump, swingRetain);
				float jumpGroundRetain = Math.max(
						actionRetain,
						swingRetain * Math.min(coldRetain, this.lungeGroundRetain(bone, partialTick)));
				pose = this.blendOverride(pose, new OverlayPose(jumpResult, jumpPose.weight * jumpGroundRetain));
			} else {
				pose = this.blendOverride(pose, new OverlayPose(jumpPose.pose, jumpPose.weight * actionRetain));
			}
			OverlayPose landingPose = this.sampleLanding(bone, partialTick);
			if (landingPose.weight > 0.0001F) {
				if (this.landingAdditive) pose.add(Pose.from(landingPose.pose), landingPose.weight * this.landingAmplitude * singleHandWeight);
				else {
					Pose locomotion = Pose.from(landingPose.pose);
					locomotion.add(groundPose, Mth.clamp(landingLocomotionWeight, 0.0F, 1.0F));
					pose = this.blendPose(pose, locomotion, landingPose.weight * singleHandWeight);
				}
			}
			OverlayPose decelerate = this.runStop.sample(bone, partialTick);
			if (decelerate.weight > 0.0001F) {
				if (library.numericSetting("run_stop", "additive", 0.0F) > 0.5F) this.addOverlay(pose, new OverlayPose(decelerate.pose, decelerate.weight * singleHandWeight));
				else {
					float locomotion = OneShotLayer.smootherStep(Mth.lerp(partialTick, this.previousRunStopLocomotion, this.runStopLocomotion));
					Pose localLocomotion = Pose.from(decelerate.pose);
					this.blendPose(localLocomotion, groundPose, locomotion);
					pose = this.blendPose(pose, localLocomotion, decelerate.weight * singleHandWeight);
				}
			}
			float itemLocomotionRetain = this.itemLocomotionTransitionRetain(partialTick) * singleHandWeight;
			decelerate = this.runStart.sample(bone, partialTick);
			if (decelerate.weight > 0.0001F) {
				pose = this.blendPose(pose, Pose.from(decelerate.pose), decelerate.weight * itemLocomotionRetain);
			}
			decelerate = this.runStageTransition.sample(bone, partialTick);
			if (decelerate.weight > 0.0001F) {
				pose = this.blendPose(pose, Pose.from(decelerate.pose), decelerate.weight * itemLocomotionRetain);
			}
			if (this.biomeLayerAllowsBone(this.activeBiomePoseLayer, bone)) {
				this.addOverlay(pose, this.biomePose.sample(bone, partialTick));
			}
			if (this.biomeLayerAllowsBone(this.activeBiomeEventLayer, bone)) {
				this.addOverlay(pose, this.biomeEvent.sample(bone, partialTick));
			}
			this.addOverlay(pose, this.sampleHanded(this.musicListening, bone, partialTick, this.musicMirrored));
			this.addOverlay(pose, this.greeting.sample(bone, partialTick));
			this.addOverlay(pose, this.idleEvent.sample(bone, partialTick));
			this.addOverlay(pose, this.sampleHanded(this.panelClip, bone, partialTick, this.panelClipMirrored));
			if (this.isColdUpperBodyBone(bone)) this.addOverlay(pose, this.cold.sample(bone, partialTick));
			OverlayPose equipPose = this.withDeclarativeBlend(this.mainHandOverlayStack, "hand_in",
					this.sampleHanded(this.handIn, bone, partialTick, this.handInMirrored), partialTick);
			OverlayPose heldPose = this.withDeclarativeBlend(this.heldItemPoseStack, "pose",
					this.sampleHanded(this.heldItemPose, bone, partialTick, this.heldItemPoseMirrored), partialTick);
			heldPose = new OverlayPose(heldPose.pose,
					HeldPoseRules.underAction(heldPose.weight, this.primaryActionCover(bone, partialTick)));
			OverlayPose itemIdlePose = this.withDeclarativeBlend(this.itemIdleStack, "idle",
					this.sampleHanded(this.itemIdle, bone, partialTick, this.itemIdleMirrored), partialTick);
			OverlayPose useItemPose = this.sampleHanded(this.useItemAction, bone, partialTick, this.useItemActionMirrored);
			OverlayPose throwableThrowPose = this.withDeclarativeBlend(this.mainHandOverlayStack, "throwable",
					this.sampleHanded(this.throwableThrow, bone, partialTick, this.throwableThrowMirrored), partialTick);
			boolean handInOwnsHeldPose = this.handInOwnsPose && this.handIn.hasClip() && heldPose.weight > 0.0001F;
			boolean throwableThrowOwnsBody = this.throwableThrow.hasClip();
			if (throwableThrowOwnsBody) {
				this.addExclusiveOverlays(pose,
						this.fadeUnderRelease(equipPose, throwableThrowPose),
						this.fadeUnderRelease(heldPose, throwableThrowPose),
						throwableThrowPose);
			} else if (handInOwnsHeldPose) {
				this.addExclusiveOverlays(pose, this.handInForHandoff(bone, partialTick), heldPose);
			} else {
				this.addOverlay(pose, equipPose);
			}
			pose = this.applyConfiguredOverlays(pose, library, this.mainHandOverlayStack, "hand_in", this.handInLeft,
					bone, this.handIn.clip, this.handIn.renderTime(partialTick), equipPose.weight);
			pose = this.applyConfiguredOverlays(pose, library, this.mainHandOverlayStack,
					"throwable", this.throwableThrowLeft, bone, this.throwableThrow.clip,
					this.throwableThrow.renderTime(partialTick), throwableThrowPose.weight);
			this.addOverlay(pose, this.itemSwitch.sample(bone, partialTick));
			this.addOverlay(pose, this.itemChangeLeft.sample(bone, partialTick));
			this.addOverlay(pose, this.itemChangeRight.sample(bone, partialTick));
			if (!throwableThrowOwnsBody && !handInOwnsHeldPose) {
				this.addOverlay(pose, heldPose);
			}
			pose = this.applyConfiguredOverlays(pose, library, this.heldItemPoseStack, "pose", this.heldItemPoseLeft,
					bone, this.heldItemPose.clip, this.heldItemPose.renderTime(partialTick), heldPose.weight);
			this.addOverlay(pose, itemIdlePose);
			pose = this.applyConfiguredOverlays(pose, library, this.itemIdleStack, "idle", this.itemIdleLeft, bone,
					this.itemIdle.clip, this.itemIdle.renderTime(partialTick), itemIdlePose.weight);
			this.addOverlay(pose, this.sampleHanded(this.mapViewPose, bone, partialTick, this.mapViewPoseMirrored));
			OverlayPose miningItemPose = this.withDeclarativeBlend(this.mainHandOverlayStack, "mining",
					this.sampleHanded(this.mining, bone, partialTick, this.miningMirrored), partialTick);
			if (!throwableThrowOwnsBody) {
				pose = this.applyRetainedAction(pose, bone, "mining", this.mining.clip, this.miningMirrored, miningItemPose);
			}
			pose = this.applyConfiguredOverlays(pose, library, this.mainHandOverlayStack, "mining", this.mainHandOverlayLeft, bone,
					this.mining.clip, this.mining.renderTime(partialTick), this.mining.renderWeight(partialTick));
			this.addConsumptionOverlay(pose, bone, this.sampleConsumption(this.eating, bone, partialTick, this.eatingLeft));
			this.addConsumptionOverlay(pose, bone, this.sampleConsumption(this.drinking, bone, partialTick, this.drinkingLeft));
			if (!throwableThrowOwnsBody) {
				pose = this.applyRetainedAttacks(pose, bone, partialTick);
			}
			pose = this.applyActiveAttackOverlays(pose, library, bone, partialTick,
					this.withDeclarativeBlend(this.mainHandOverlayStack, "attack", this.sampleHanded(this.toolSwing, bone, partialTick, this.toolSwingMirrored), partialTick),
					this.withDeclarativeBlend(this.mainHandOverlayStack, "attack", this.sampleHanded(this.punch, bone, partialTick, this.punchMirrored), partialTick),
					this.withDeclarativeBlend(this.mainHandOverlayStack, "attack", this.swordAttack.sample(bone, partialTick), partialTick));
			if (!throwableThrowOwnsBody) {
				this.addOverlay(pose, useItemPose);
			}
			pose = this.applyCrossbowVisual(pose, bone, partialTick);
			this.addOverlay(pose, this.sampleHanded(this.spearCharge, bone, partialTick, this.spearChargeLeft));
			this.addOverlay(pose, this.sampleHanded(this.spearAttack, bone, partialTick, this.spearAttackLeft));
			this.addOverlay(pose, this.sampleHanded(this.tridentCharge, bone, partialTick, this.tridentChargeLeft));
			this.addOverlay(pose, this.sampleHanded(this.tridentAttack, bone, partialTick, this.tridentAttackLeft));
			pose = this.applySpyglassPose(pose, bone, partialTick);
			this.addOverlay(pose, this.shieldPose.sample(bone, partialTick));
			this.addOverlay(pose, this.hurt.sample(bone, partialTick));
			this.addOverlay(pose, this.armorIn.sample(bone, partialTick));
			this.addOverlay(pose, this.armorHelmet.sample(bone, partialTick));
			OverlayPose waistBlendPose = this.waistBlend.sample(bone, partialTick);
			this.addOverlay(pose, waistBlendPose);
			ClipSequencePlayer.Sample sequenceCrouch = this.crouch.sample(bone, partialTick);
			boolean leansUnderCrouch = !"right_arm".equals(bone)
					&& !"left_arm".equals(bone)
					&& !this.isItemAttachmentBone(bone);
			if (sequenceCrouch.weight() > 0.0001F && !leansUnderCrouch) {
				pose.add(Pose.from(sequenceCrouch.pose()), sequenceCrouch.weight());
			}
			OverlayPose fence = this.withDeclarativeBlend(ItemStack.EMPTY, "fence",
					this.fence.sample(bone, partialTick), partialTick);
			if (fence.weight > 0.0001F && !this.isItemAttachmentBone(bone)) {
				pose.add(Pose.from(fence.pose), fence.weight * this.fenceBalanceInfluence);
			}
			OverlayPose waterLayer = this.walkOnWater.sample(bone, partialTick);
			if (waterLayer.weight > 0.0001F) {
				pose.add(Pose.from(waterLayer.pose), waterLayer.weight);
			}
			pose = this.applyItemSequence(pose, bone, partialTick);
			if (leansUnderCrouch) {
				if (sequenceCrouch.weight() > 0.0001F) {
					pose.leanUnder(
							Pose.from(sequenceCrouch.pose()),
							sequenceCrouch.weight());
				}
			} else if (!this.isItemAttachmentBone(bone)) {
				this.keepArmOnLean(pose, bone, partialTick);
			}
			pose = this.stateTransition.apply(bone, pose, partialTick);
			return pose;
		}
		pose = this.blendOverride(pose, diveFloat);
		float climbRetain = this.swimmingActionArmRetain(bone, partialTick);
		if (climbRetain < 0.9999F) pose.multiply(climbRetain);
		pose = this.applyRetainedAction(pose, bone, "mining", this.mining.clip, this.miningMirrored, this.sampleHanded(this.mining, bone, partialTick, this.miningMirrored));
		pose = this.applyRetainedAttacks(pose, bone, partialTick, false);
		this.addOverlay(pose, this.sampleHanded(this.useItemAction, bone, partialTick, this.useItemActionMirrored));
		return this.stateTransition.apply(bone, this.applyItemSequence(pose, bone, partialTick), partialTick);
	}

    private Pose applyItemSequence(Pose base, String bone, float partialTick) {
        base = Pose.from(itemUse.apply(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                bone, partialTick));
        base = Pose.from(shieldReaction.apply(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                bone, partialTick));
        ClipSequencePlayer.Sample sampled = itemSequence.sample(bone, partialTick);
        if (sampled.weight() <= 0.00001F) {
            return applyWorldInteraction(base, bone, partialTick);
        }
        Pose result = Pose.from(ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                sampled,
                itemSequenceRetain(bone, partialTick)));
        return applyWorldInteraction(result, bone, partialTick);
    }

    private Pose applyWaterEntryRecovery(Pose base, String bone, float partialTick) {
        if (previousInWater && !waterDiveContact && !waterDiveLooping) {
            base = blendOverride(base, waterDivePose.sample(bone, partialTick));
            if (waterEntryHold != null && waterDiveLoop.clip != null) {
                return waterDiveLoopPose(base, bone, partialTick);
            }
            return blendOverride(base, waterDiveLoop.sample(bone, partialTick));
        }
        return base;
    }

    private float itemSequenceRetain(String bone, float partialTick) {
        if (("right_arm".equals(bone) || "left_arm".equals(bone))
                && HeldPoseRules.holdsWithBothHands(itemSequence.playingClip())) {
            return 0.0F;
        }
        return isItemAttachmentBone(bone) ? 0.0F : itemSequence.retain(bone, partialTick);
    }

    private void keepArmOnLean(Pose pose, String bone, float partialTick) {
        ClipSequencePlayer.Sample lean = crouch.sample("body", partialTick);
        if (lean.weight() <= 0.0001F) {
            return;
        }
        float kept = 1F;
        ClipSequencePlayer.Sample sampled = itemSequence.sample(bone, partialTick);
        float sequenceWeight = Mth.clamp(sampled.weight(), 0F, 1F);
        if (sequenceWeight > 0.00001F) {
            float retain = Mth.clamp(sampled.retention(itemSequenceRetain(bone, partialTick)), 0F, 1F);
            kept *= 1F - sequenceWeight * (1F - retain);
        }
        ClipSequencePlayer.Sample interaction = worldInteraction.sample(bone, partialTick);
        if (interaction.weight() > 0.00001F) {
            kept *= 1F - Mth.clamp(interaction.weight(), 0F, 1F);
        }
        float cover = 1F - kept;
        if (cover <= 0.0001F) {
            return;
        }
        pose.position.add(MovementTuning.shoulderOnLean(MovementTuning.armPivot("left_arm".equals(bone)),
                pose.position, lean.pose().rotation(), lean.pose().position(), lean.weight()).mul(cover));
    }

    private Pose applyWorldInteraction(Pose base, String bone, float partialTick) {
        ClipSequencePlayer.Sample sample = worldInteraction.sample(bone, partialTick);
        if (sample.weight() <= 0.00001F) {
            return base;
        }
        return Pose.from(ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                sample, 0F));
    }

    private OverlayPose sampleElytraLoop(String bone, float partialTick) {
        OverlayPose normal = elytraNormal.sample(bone, partialTick);
        OverlayPose fast = elytraHighSpeedLoop.sample(bone, partialTick);
        float speedWeight = OneShotLayer.smootherStep(
                Mth.lerp(partialTick, previousElytraHighSpeed, elytraHighSpeed));
        if (normal.weight <= 0.0001F) {
            return fast;
        }
        if (fast.weight <= 0.0001F) {
            return normal;
        }
        Pose blended = Pose.from(normal.pose);
        blendPose(blended, Pose.from(fast.pose), speedWeight);
        return new OverlayPose(new AnimationLibrary.Pose(
                new Vector3f(blended.position),
                new Vector3f(blended.rotation),
                new Vector3f(blended.scaleDelta).add(1, 1, 1)), Math.max(normal.weight, fast.weight));
    }

    private Pose applyElytraFirework(Pose base, String bone, float partialTick) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone) && !"right_item".equals(bone)) {
            return base;
        }
        OverlayPose hold = elytraHoldFirework.sample(bone, partialTick);
        OverlayPose use = elytraUseFirework.sample(bone, partialTick);
        if (hold.weight <= 0.0001F && use.weight <= 0.0001F) {
            return base;
        }
        Pose action = hold.weight > 0.0001F ? Pose.from(hold.pose) : Pose.from(use.pose);
        if (use.weight > 0.0001F && hold.weight > 0.0001F) {
            blendPose(action, Pose.from(use.pose), use.weight);
        }
        return blendPose(base, action, Math.max(hold.weight, use.weight));
    }

    private Pose sampleGround(
            String bone,
            List<WeightedClip> clips,
            float phase,
            float idlePhase,
            float partialTick) {
        return sampleGround(bone, clips, phase, idlePhase, partialTick, false);
    }

    private Pose sampleGround(
            String bone,
            List<WeightedClip> clips,
            float phase,
            float idlePhase,
            float partialTick,
            boolean carry) {
        Pose result = Pose.identity();
        Pose movement = Pose.identity();
        Pose additive = Pose.identity();
        float total = 0.0F;
        for (WeightedClip weighted : clips) {
            if (weighted.clip == null || weighted.weight <= 0.0001F) {
                continue;
            }
            float samplePhase = weighted.idleClock
                    ? idlePhase
                    : MovementTuning.gaitPhase(phase, weighted.reverse);
            if ("reverse_cycle".equals(weighted.mode)) {
                samplePhase = -samplePhase;
            }
            float time = samplePhase * weighted.clip.length();
            AnimationLibrary.Pose sampled = carry
                    ? weighted.clip.sampleCarry(bone, time)
                    : weighted.overlays.isEmpty()
                    ? weighted.clip.sample(bone, time)
                    : ClipSequencePlayer.current(
                            weighted.clip, weighted.overlays, true, Map.of(), bone, time, time).pose();
            boolean additiveLayer = "additive_sprint".equals(weighted.mode)
                    || "additive_gait".equals(weighted.mode);
            boolean gait = !weighted.idleClock
                    && "normalized_blend".equals(weighted.mode);
            Pose target = additiveLayer ? additive : gait ? movement : result;
            target.position.add(new Vector3f(sampled.position()).mul(weighted.weight));
            Vector3f sampledRotation = new Vector3f(sampled.rotation());
            if ("root".equals(bone) && "crawl_root_relative".equals(weighted.mode)) {
                sampledRotation.x -= weighted.clip.sample("root", 0.0F).rotation().x;
            }
            target.rotation.add(MovementTuning.shortWay(sampledRotation).mul(weighted.weight));
            target.scaleDelta.add(new Vector3f(sampled.scale()).sub(1, 1, 1).mul(weighted.weight));
            if (!additiveLayer) {
                total += weighted.weight;
            }
        }
        if (total > 1.0001F) {
            result.position.div(total);
            result.rotation.div(total);
            result.scaleDelta.div(total);
            movement.position.div(total);
            movement.rotation.div(total);
            movement.scaleDelta.div(total);
        }
        float strideScale = bone.equals("left_leg") || bone.equals("right_leg")
                ? Mth.lerp(partialTick, previousBlockingStrideScale, blockingStrideScale)
                : 1.0F;
        result.add(movement, Mth.lerp(partialTick, previousGaitAmplitude, gaitAmplitude) * strideScale);
        result.add(additive, strideScale);
        return result;
    }

    private void tickCrossbowVisual(boolean allowed, boolean using, boolean held, boolean charged,
            AnimationLibrary.Clip idleClip, AnimationLibrary.Clip chargedClip) {
        AnimationLibrary.Clip next = null;
        String phase = "";
        boolean loop = false;
        long cycle = 0L;
        float time = 0.0F;
        if (allowed) {
            if (using) {
                phase = crossbowChargeIdleActive ? "hold" : "charge";
                next = crossbowChargeIdleActive ? crossbowChargeIdle.clip : crossbowCharge.clip;
                time = crossbowChargeIdleActive ? crossbowChargeIdle.time : crossbowCharge.time;
                cycle = crossbowChargeIdleActive ? crossbowChargeIdle.activationCycle : crossbowCharge.activationCycle;
            } else if (crossbowShoot.isPlaying()) {
                phase = "shoot";
                next = crossbowShoot.clip;
                time = crossbowShoot.time;
                cycle = crossbowShoot.activationCycle;
            } else if (held) {
                phase = charged ? "charged" : "idle";
                next = charged ? chargedClip : idleClip;
                loop = next != null && next.loop();
            }
        }
        // Restart the visual whenever the phase, clip or activation changes.
        if (!phase.equals(crossbowVisualPhase) || next != crossbowVisual.clip() || cycle != crossbowVisualCycle) {
            crossbowVisual.play(next, List.of(), loop, 0.16F, phase.equals("hold"));
            crossbowVisualPhase = phase;
            crossbowVisualCycle = cycle;
        }
        crossbowVisual.tick(TICK_SECONDS);
        if (next != null && (using || phase.equals("shoot"))) {
            crossbowVisual.seek(time);
        }
    }

    private Pose applyCrossbowVisual(Pose base, String bone, float partialTick) {
        AnimationLibrary.Pose result = ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                crossbowVisual.sample(bone, partialTick), 1F);
        return Pose.from(result);
    }

    private static Pose blendOverride(Pose base, OverlayPose override) {
        float weight = Mth.clamp(override.weight, 0F, 1F);
        if (weight <= 0.0001F) {
            return base;
        }
        return blendPose(base, Pose.from(override.pose), weight);
    }

    private static void addOverlay(Pose base, OverlayPose overlay) {
        float weight = Mth.clamp(overlay.weight, 0F, 1F);
        if (weight > 0.0001F) {
            base.add(Pose.from(overlay.pose), weight);
        }
    }

    private float actionBaseRetain(String type, String bone) {
        return activeAnimationLibrary == null ? Float.NaN
                : activeAnimationLibrary.basePoseRetention(mainHandOverlayStack, type)
                .value(bone, mainHandOverlayLeft);
    }

    private Pose applyRetainedAction(
            Pose base, String bone, String type, AnimationLibrary.Clip clip,
            boolean mirror, OverlayPose action) {
        float retain = actionBaseRetain(type, bone);
        if (!Float.isFinite(retain)) {
            addOverlay(base, action);
            return base;
        }
        if (!ClipSequencePlayer.hasTrack(clip, mirror ? oppositeBone(bone) : bone)) {
            return base;
        }
        return composeRetained(base, new ClipSequencePlayer.Sample(
                action.pose, action.weight, retain));
    }

    private static Pose composeRetained(Pose base, ClipSequencePlayer.Sample action) {
        return Pose.from(ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(
                        base.position, base.rotation, new Vector3f(base.scaleDelta).add(1F, 1F, 1F)),
                action, 1F));
    }

    private Pose applyRetainedAttacks(Pose base, String bone, float partialTick) {
        return applyRetainedAttacks(base, bone, partialTick, true);
    }

    private Pose applyFlyingAttacks(Pose pose, String bone, float partialTick) {
        if ("head".equals(bone)) {
            return applySpyglassPose(pose, bone, partialTick);
        }
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone) && !isItemAttachmentBone(bone)) {
            return pose;
        }
        OneShotLayer[] layers = {toolSwing, punch, swordAttack, useItemAction};
        boolean[] mirrors = {toolSwingMirrored, punchMirrored, false, useItemActionMirrored};
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].hasClip()
                    && ClipSequencePlayer.hasTrack(layers[i].clip, mirrors[i] ? oppositeBone(bone) : bone)) {
                pose = blendOverride(pose, sampleHanded(layers[i], bone, partialTick, mirrors[i]));
            }
        }
        return applyHandItemUse(pose, bone, partialTick);
    }

    private Pose applyRetainedAttacks(
            Pose base, String bone, float partialTick, boolean declarative) {
        OverlayPose[] poses = {
                sampleHanded(toolSwing, bone, partialTick, toolSwingMirrored),
                sampleHanded(punch, bone, partialTick, punchMirrored),
                swordAttack.sample(bone, partialTick)
        };
        if (declarative) {
            for (int i = 0; i < poses.length; i++) {
                poses[i] = withDeclarativeBlend(
                        mainHandOverlayStack, "attack", poses[i], partialTick);
            }
        }
        float retain = actionBaseRetain("attack", bone);
        if (!Float.isFinite(retain)) {
            for (OverlayPose pose : poses) {
                addOverlay(base, pose);
            }
            return base;
        }
        AnimationLibrary.Clip[] clips = {toolSwing.clip, punch.clip, swordAttack.clip};
        boolean[] mirrors = {toolSwingMirrored, punchMirrored, false};
        AnimationLibrary.Pose combined = AnimationLibrary.Pose.identity();
        float weight = 0F;
        for (int i = 0; i < poses.length; i++) {
            if (poses[i].weight <= 0.00001F
                    || !ClipSequencePlayer.hasTrack(clips[i], mirrors[i] ? oppositeBone(bone) : bone)) {
                continue;
            }
            float nextWeight = weight + poses[i].weight;
            combined = ClipSequencePlayer.mix(combined, poses[i].pose, poses[i].weight / nextWeight);
            weight = nextWeight;
        }
        return composeRetained(base, new ClipSequencePlayer.Sample(combined, weight, retain));
    }

    private void tickDeclarativeBlend(
            AnimationLibrary animations, ItemStack stack, String type, boolean active) {
        ItemAnimationBindings.BlendBinding binding = animations.blendingFor(stack, type);
        String key = declarativeBlendKey(stack, type);
        if (binding == null) {
            declarativeBlends.remove(key);
            return;
        }
        declarativeBlends.computeIfAbsent(
                        key, ignored -> new DeclarativeBlendState(binding))
                .tick(binding, active,
                        scopedExpressionContext(type, declarativeBlends.get(key).cycle()));
    }

    private OverlayPose withDeclarativeBlend(
            ItemStack stack, String type, OverlayPose pose, float partialTick) {
        DeclarativeBlendState state = declarativeBlends.get(declarativeBlendKey(stack, type));
        if (state == null) {
            return pose;
        }
        return new OverlayPose(pose.pose, pose.weight * state.renderWeight(partialTick));
    }

    private void updateExpressionVariables(AnimationLibrary animations) {
        List<ItemAnimationBindings.VariableBinding> bindings = animations.variables();
        if (bindings.isEmpty()) {
            expressionVariables.clear();
            expressionBooleanVariables.clear();
            return;
        }
        Set<String> declared = new HashSet<>();
        for (ItemAnimationBindings.VariableBinding binding : bindings) {
            declared.add(binding.name());
        }
        expressionVariables.keySet().removeIf(name -> !declared.contains(name));
        expressionBooleanVariables.keySet().removeIf(name -> !declared.contains(name));
        Set<String> cyclic = cyclicVariableNames(bindings);
        AnimationExpression.Context variablesContext = new VariableExpressionContext(
                expressionContext, expressionVariables, expressionBooleanVariables);
        for (ItemAnimationBindings.VariableBinding binding : bindings) {
            if (cyclic.contains(binding.name())) {
                if (binding.bool()) {
                    expressionBooleanVariables.putIfAbsent(binding.name(), false);
                } else {
                    expressionVariables.putIfAbsent(binding.name(), 0D);
                }
                continue;
            }
            if (binding.bool()) {
                boolean previous = expressionBooleanVariables.getOrDefault(binding.name(), false);
                expressionBooleanVariables.put(binding.name(), AnimationExpression.bool(
                        binding.expression(), variablesContext, previous));
            } else {
                double previous = expressionVariables.getOrDefault(binding.name(), 0D);
                float resolved = AnimationExpression.number(
                        binding.expression(), variablesContext, (float) previous);
                if (Float.isFinite(resolved)) {
                    expressionVariables.put(binding.name(), (double) resolved);
                }
            }
        }
        expressionContext = variablesContext;
    }

    private static Set<String> cyclicVariableNames(List<ItemAnimationBindings.VariableBinding> bindings) {
        Map<String, ItemAnimationBindings.VariableBinding> latest = new HashMap<>();
        for (ItemAnimationBindings.VariableBinding binding : bindings) {
            latest.put(binding.name(), binding);
        }
        Map<String, Integer> state = new HashMap<>();
        Set<String> cyclic = new HashSet<>();
        for (String name : latest.keySet()) {
            findCyclicVariableDependencies(name, latest, state, cyclic);
        }
        return cyclic;
    }

    private record VariableExpressionContext(
            AnimationExpression.Context base,
            Map<String, Double> numbers,
            Map<String, Boolean> booleans) implements AnimationExpression.Context {
        @Override
        public Double number(String name) {
            return name != null && name.startsWith("var.") ? numbers.get(name) : base.number(name);
        }

        @Override
        public Boolean bool(String name) {
            return name != null && name.startsWith("varb.") ? booleans.get(name) : base.bool(name);
        }

        @Override
        public long randomSeed() {
            return base.randomSeed();
        }
    }

    private OverlayPose handInForHandoff(String bone, float partialTick) {
        OverlayPose handIn = sampleHanded(this.handIn, bone, partialTick, this.handInMirrored);
        return withDeclarativeBlend(
                this.mainHandOverlayStack,
                "hand_in",
                new OverlayPose(handIn.pose, this.handIn.renderBlend(partialTick)),
                partialTick
        );
    }

    private static void addExclusiveActionOverlays(Pose base, OverlayPose... overlays) {
        int active = 0;
        float total = 0.0F;
        for (OverlayPose overlay : overlays) {
            float weight = Math.max(0.0F, overlay.weight);
            if (weight > 0.0001F) {
                active++;
            }
            total += weight;
        }
        if (active < 2 || total <= 0.0001F) {
            for (OverlayPose overlay : overlays) {
                addOverlay(base, overlay);
            }
            return;
        }
        for (OverlayPose overlay : overlays) {
            float weight = Math.max(0.0F, overlay.weight);
            if (weight > 0.0001F) {
                base.add(Pose.from(overlay.pose), weight / total);
            }
        }
    }

    // Visit states: 0 = unvisited, 1 = in progress, 2 = done.
    private static boolean findCyclicVariableDependencies(
            String name,
            Map<String, ItemAnimationBindings.VariableBinding> bindings,
            Map<String, Integer> visitState,
            Set<String> cyclic
    ) {
        int state = visitState.getOrDefault(name, 0);
        if (state == 1) {
            cyclic.add(name);
            return true;
        }
        if (state == 2) {
            return cyclic.contains(name);
        }
        visitState.put(name, 1);
        boolean dependsOnCycle = false;
        ItemAnimationBindings.VariableBinding binding = bindings.get(name);
        if (binding != null) {
            for (String dependency : binding.references()) {
                if (bindings.containsKey(dependency)
                        && findCyclicVariableDependencies(dependency, bindings, visitState, cyclic)) {
                    dependsOnCycle = true;
                }
            }
        }
        visitState.put(name, 2);
        if (dependsOnCycle) {
            cyclic.add(name);
        }
        return cyclic.contains(name);
    }

    /** Scales layer time advancement; time is frozen while the condition is false. */
    private record TimerControl(float modifier, boolean condition) {
        private static final TimerControl DEFAULT = new TimerControl(1.0F, true);

        private TimerControl {
            modifier = Math.max(0.0F, modifier);
        }
    }

    private TimerControl timerControl(
            AnimationLibrary animations,
            ItemStack stack,
            String action,
            ExpressionTimeline timeline
    ) {
        ItemAnimationBindings.TimerBinding timer = animations.timerFor(stack, action);
        AnimationExpression.Context context = scopedExpressionContext(
                timeline == null ? action : timeline.expressionScope(action),
                timeline == null ? 0L : timeline.expressionCycle()
        );
        return timer == null
                ? TimerControl.DEFAULT
                : new TimerControl(
                Math.max(
                        0.0F,
                        AnimationExpression.number(timer.modifierExpression(), context, timer.modifier())
                ),
                AnimationExpression.bool(timer.conditionExpression(), context, timer.condition())
        );
    }

    private AnimationExpression.Context scopedExpressionContext(String animation, long cycle) {
        return new ScopedExpressionContext(this.expressionContext, animation, cycle);
    }

    private static String declarativeBlendKey(ItemStack stack, String action) {
        return (action == null
                ? ""
                : action.toLowerCase(Locale.ROOT))
                + "@"
                + (stack == null || stack.isEmpty() ? "empty" : stack.getItem().toString());
    }

    private record ScopedExpressionContext(
            AnimationExpression.Context base,
            String animation,
            long cycle
    ) implements AnimationExpression.Context {
        @Override
        public Double number(String name) {
            return this.base.number(name);
        }

        @Override
        public Boolean bool(String name) {
            return this.base.bool(name);
        }

        @Override
        public long randomSeed() {
            long animationHash = this.animation == null ? 0L : this.animation.hashCode();
            return this.base.randomSeed()
                    ^ (animationHash * -7046029254386353131L)
                    ^ (this.cycle * -4658895280553007687L);
        }
    }

    private static Pose applyConfiguredOverlays(
            Pose base,
            AnimationLibrary animations,
            ItemStack stack,
            String action,
            boolean leftHanded,
            String bone,
            AnimationLibrary.Clip parent,
            float parentTime,
            float parentWeight
    ) {
        if (animations == null || parent == null || parentWeight <= 0.0001F) {
            return base;
        }
        Pose result = base;
        for (AnimationLibrary.ResolvedOverlay overlay : animations.overlaysFor(stack, action, leftHanded, parent)) {
            if (!overlay.appliesTo(bone)
                    || isItemAttachmentBone(bone) && (overlay.bones() == null || !overlay.bones().contains(bone))) {
                continue;
            }
            OverlayPose sampled = new OverlayPose(
                    overlay.clip().sample(bone, parentTime),
                    parentWeight
            );
            switch (overlay.mode()) {
                case ADDITIVE -> addOverlay(result, sampled);
                case OVERRIDE -> result = blendOverride(result, sampled);
                case EXCLUSIVE -> {
                    result = blendOverride(result, sampled);
                    return result;
                }
            }
        }
        return result;
    }

    private Pose applyActiveAttackOverlays(
            Pose base,
            AnimationLibrary animations,
            String bone,
            float partialTick,
            OverlayPose tool,
            OverlayPose punch,
            OverlayPose sword
    ) {
        if (sword.weight > 0.0001F) {
            return applyConfiguredOverlays(
                    base,
                    animations,
                    this.mainHandOverlayStack,
                    "attack",
                    this.mainHandOverlayLeft,
                    bone,
                    this.swordAttack.clip,
                    this.swordAttack.renderTime(partialTick),
                    sword.weight
            );
        }
        if (tool.weight > 0.0001F) {
            return applyConfiguredOverlays(
                    base,
                    animations,
                    this.mainHandOverlayStack,
                    "attack",
                    this.mainHandOverlayLeft,
                    bone,
                    this.toolSwing.clip,
                    this.toolSwing.renderTime(partialTick),
                    tool.weight
            );
        }
        if (punch.weight > 0.0001F) {
            return applyConfiguredOverlays(
                    base,
                    animations,
                    this.mainHandOverlayStack,
                    "attack",
                    this.mainHandOverlayLeft,
                    bone,
                    this.punch.clip,
                    this.punch.renderTime(partialTick),
                    punch.weight
            );
        }
        return base;
    }

    private static void addExclusiveOverlays(
            Pose base,
            OverlayPose moveOut,
            OverlayPose handOn,
            OverlayPose moveIn
    ) {
        float moveOutWeight = Math.max(0.0F, moveOut.weight);
        float handOnWeight = Math.max(0.0F, handOn.weight);
        float moveInWeight = Math.max(0.0F, moveIn.weight);
        float total = moveOutWeight + handOnWeight + moveInWeight;
        if (total <= 0.0001F) {
            return;
        }
        base.add(Pose.from(moveOut.pose), moveOutWeight / total);
        base.add(Pose.from(handOn.pose), handOnWeight / total);
        base.add(Pose.from(moveIn.pose), moveInWeight / total);
    }

    private static void addCrossfadeOverlays(Pose base, OverlayPose current, OverlayPose target) {
        float currentWeight = Mth.clamp(current.weight, 0.0F, 1.0F);
        float targetWeight = Mth.clamp(target.weight, 0.0F, 1.0F);
        float total = currentWeight + targetWeight;
        if (total > 1.0F) {
            currentWeight /= total;
            targetWeight /= total;
        }
        if (currentWeight > 0.0001F) {
            base.add(Pose.from(current.pose), currentWeight);
        }
        if (targetWeight > 0.0001F) {
            base.add(Pose.from(target.pose), targetWeight);
        }
    }

    private static void addExclusiveOverlays(
            Pose base,
            OverlayPose moveOut,
            OverlayPose moveIn
    ) {
        float moveOutWeight = Math.max(0.0F, moveOut.weight);
        float moveInWeight = Math.max(0.0F, moveIn.weight);
        float total = moveOutWeight + moveInWeight;
        if (total <= 0.0001F) {
            return;
        }
        base.add(Pose.from(moveOut.pose), moveOutWeight / total);

        base.add(Pose.from(moveIn.pose), moveInWeight / total);
    }

    private static OverlayPose fadeUnderRelease(OverlayPose base, OverlayPose control) {
        float keep = 1.0F - Mth.clamp(control.weight, 0.0F, 1.0F);
        return new OverlayPose(base.pose, base.weight * keep);
    }

    private static OverlayPose sampleConsumption(
            LoopLayer consumption,
            String bone,
            float partialTick,
            boolean leftHanded
    ) {
        if ("left_item".equals(bone) || "right_item".equals(bone)) {
            String activeHand = leftHanded ? "left_item" : "right_item";
            if (!activeHand.equals(bone)) {
                return OverlayPose.none();
            }
            String sourceBone = consumption.hasTrack(activeHand)
                    ? activeHand
                    : oppositeBone(activeHand);
            return consumption.sample(sourceBone, partialTick);
        }
        return consumption.sample(bone, partialTick);
    }

    private static void addConsumptionOverlay(Pose base, String bone, OverlayPose overlay) {
        if ("root".equals(bone) || "right_leg".equals(bone) || "left_leg".equals(bone)) {
            return;
        }
        addOverlay(base, overlay);
    }

    private static String oppositeBone(String bone) {
        return switch (bone) {
            case "right_arm" -> "left_arm";
            case "left_arm" -> "right_arm";
            case "right_leg" -> "left_leg";
            case "left_leg" -> "right_leg";
            case "right_item" -> "left_item";
            case "left_item" -> "right_item";
            default -> bone.startsWith("face_") ? oppositeFaceBone(bone) : bone;
        };
    }

    private static OverlayPose sampleHanded(OneShotLayer layer, String bone, float partialTick, boolean mirrored) {
        return mirrored ? mirror(layer.sample(oppositeBone(bone), partialTick)) : layer.sample(bone, partialTick);
    }

    private static OverlayPose sampleHanded(HoldLayer layer, String bone, float partialTick, boolean mirrored) {
        return mirrored ? mirror(layer.sample(oppositeBone(bone), partialTick)) : layer.sample(bone, partialTick);
    }

    private static OverlayPose sampleHanded(LoopLayer layer, String bone, float partialTick, boolean mirrored) {
        return mirrored ? mirror(layer.sample(oppositeBone(bone), partialTick)) : layer.sample(bone, partialTick);
    }

    private static OverlayPose mirror(OverlayPose overlay) {
        AnimationLibrary.Pose pose = overlay.pose;
        return new OverlayPose(
                new AnimationLibrary.Pose(
                        new Vector3f(-pose.position().x, pose.position().y, pose.position().z),
                        new Vector3f(pose.rotation().x, -pose.rotation().y, -pose.rotation().z),
                        new Vector3f(pose.scale())
                ),
                overlay.weight
        );
    }

    private static String oppositeFaceBone(String bone) {
        if (bone.endsWith("_right")) {
            return bone.substring(0, bone.length() - "_right".length()) + "_left";
        }
        if (bone.endsWith("_left")) {
            return bone.substring(0, bone.length() - "_left".length()) + "_right";
        }
        return bone;
    }

    private static Pose blendPose(Pose current, Pose target, float amount) {
        float clamped = Mth.clamp(amount, 0.0F, 1.0F);
        current.position.lerp(target.position, clamped);
        current.rotation.set(ClipSequencePlayer.mixRotation(current.rotation, target.rotation, clamped));
        current.scaleDelta.lerp(target.scaleDelta, clamped);
        return current;
    }

    // Builds the debug JSON frame describing locomotion state and every active animation layer.
    private JsonObject debugFrame(AbstractClientPlayer player, float partialTick, float phase, float motionAmount,
                                  float run, float walk, float walkAmount, List<WeightedClip> groundparts, JsonObject bones) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "punchy_moves_animation_frame_v32");
        root.addProperty("tick", player.tickCount);
        root.addProperty("player_uuid", player.getUUID().toString());
        root.addProperty("partial_tick", partialTick);
        root.addProperty("source", "resource-pack compat declaration");
        root.addProperty("jump_timeline", "blockbench_seconds_1_to_1");
        JsonObject variables = new JsonObject();
        expressionVariables.forEach(variables::addProperty);
        expressionBooleanVariables.forEach(variables::addProperty);
        root.add("expression_variables", variables);
        JsonObject blends = new JsonObject();
        declarativeBlends.forEach((id, state) -> blends.add(id, state.debug(partialTick)));
        root.add("declarative_blends", blends);
        root.addProperty("composition", alignmentActive ? "exclusive(align_ingame)"
                : (elytraFlying
                ? "exclusive(elytra_normal<->elytra_high_speed + elytra_rotate) -> firework_hold/use -> inverse_head_root_motion -> state_pose_handoff"
                : (creativeFlying
                ? "exclusive(idle + creative_fly_pose + procedural_root_tilt + inverse_head_tilt) -> state_pose_handoff"
                : (climbing ? "exclusive(climbing_up|climbing_down|paused_current_frame) -> state_pose_handoff" :
                "ground -> arm_priority(mineR|eat|drink) -> override_crossfade(jump|falling_loop) -> crossfade(squash + ground * movement_input) -> additive_actions(hand_in|item_switch|mineR_block_loop|mineR_air_one_shot|punchR|sword_attack|eat_loop|drink_loop|hurt_forward|hurt_backward|armor_in|armor_in_helmet) -> additive_hold(crouch_in) -> additive_hold(fence_position|walk_on_water_position) -> state_pose_handoff"))));
        root.addProperty("state_transition_weight", stateTransition.renderWeight(partialTick));
        JsonObject adapter = new JsonObject();
        adapter.addProperty("position", "model_delta=[+json.x,-json.y,+json.z]");
        adapter.addProperty("rotation", "model_degrees=[+json.x,+json.y,+json.z]");
        adapter.addProperty("scale", "model_scale=bind_scale*json_scale");
        root.add("coordinate_adapter", adapter);
        JsonObject locomotion = new JsonObject();
        locomotion.addProperty("phase_0_to_1", phase);
        locomotion.addProperty("motion_weight", motionAmount);
        locomotion.addProperty("sprint_weight", run);
        locomotion.addProperty("sprint_raw", previousRawSprinting);
        locomotion.addProperty("movement_input", previousMovementInput);
        locomotion.addProperty("sprint_key_down", previousSprintKeyDown);
        locomotion.addProperty("run_stop_latched", sprintRunLatched);
        locomotion.addProperty("run_stop_consumed", sprintStopConsumed);
        locomotion.addProperty("run_stop_locomotion_return", Mth.lerp(partialTick, previousRunStopLocomotion, runStopLocomotion));
        locomotion.addProperty("rare_run_active", rareRunActive);
        locomotion.addProperty("sprint_sequence", sprintSequence);
        locomotion.addProperty("sprint_elapsed", sprintElapsed);
        locomotion.addProperty("walk_strength", walk);
        locomotion.addProperty("landing_locomotion_weight", walkAmount);
        locomotion.addProperty("forward", Mth.lerp(partialTick, previousForward, forward));
        locomotion.addProperty("backward", Mth.lerp(partialTick, previousBackward, backward));
        locomotion.addProperty("left", Mth.lerp(partialTick, previousLeft, left));
        locomotion.addProperty("right", Mth.lerp(partialTick, previousRight, right));
        locomotion.addProperty("alignment_enabled", alignmentActive);
        locomotion.addProperty("creative_flying", creativeFlying);
        locomotion.addProperty("elytra_flying", elytraFlying);
        locomotion.addProperty("elytra_high_speed_weight", Mth.lerp(partialTick, previousElytraHighSpeed, elytraHighSpeed));
        locomotion.addProperty("elytra_bank_degrees", Mth.lerp(partialTick, previousElytraBank, elytraBank));
        locomotion.addProperty("fence_pose_active", fence.isActive());
        locomotion.addProperty("fence_pose_weight", fence.renderWeight(partialTick));
        locomotion.addProperty("climbing", climbing);
        locomotion.addProperty("climbing_state", climb.stateName());
        locomotion.addProperty("climbing_time_seconds", climb.renderTime(partialTick));
        locomotion.addProperty("falling", falling);
        locomotion.addProperty("falling_variant", fallVariant.name().toLowerCase());
        locomotion.addProperty("airborne_fall_distance", airborneFallDistance);
        locomotion.addProperty("airborne_peak_down_speed", airbornePeakDownSpeed);
        locomotion.addProperty("gait_amplitude", Mth.lerp(partialTick, previousGaitAmplitude, gaitAmplitude));
        locomotion.addProperty("early_jump_landing", earlyJumpLanding && landing.hasClip());
        locomotion.addProperty("landing_additive", landingAdditive);
        locomotion.addProperty("landing_amplitude", landingAmplitude);
        locomotion.addProperty("falling_blend_in_response", fallingBlendInResponse);
        locomotion.addProperty("projected_landing_distance", projectedLandingDistance);
        locomotion.addProperty("fluid_exit_airborne_lock", fluidExitAirborneLock);
        locomotion.addProperty("water_entry_probe_detected", waterEntryProbeDetected);
        locomotion.addProperty("water_entry_projected_distance", waterEntryProjectedDistance);
        locomotion.addProperty("water_dive_traversal_grace_ticks", waterDiveTraversalGraceTicks);
        locomotion.addProperty("lava_entry_probe_detected", lavaEntryProbeDetected);
        locomotion.addProperty("lava_entry_projected_distance", lavaEntryProjectedDistance);
        locomotion.addProperty("water_dive_air_available", waterDiveAirAvailable);
        locomotion.addProperty("water_dive_alternate_air_available", waterDiveAlternateAirAvailable);
        locomotion.addProperty("diving_air", diving);
        locomotion.addProperty("water_entry_variant", waterEntryVariant.name().toLowerCase());
        locomotion.addProperty("water_dive_contact", waterDiveContact);
        locomotion.addProperty("water_dive_loop", waterDiveLooping);
        locomotion.addProperty("water_entry_recovering", previousInWater && !waterDiveContact && !waterDiveLooping
                && (waterDivePose.hasClip() || waterDiveLoop.isActive()));
        locomotion.addProperty("swimming", swimming);
        locomotion.addProperty("swimming_state", swim.stateName());
        locomotion.addProperty("swimming_surface_latched", surfaceSwimmingLatched);
        locomotion.addProperty("shallow_water_latched", shallowWaterLatched);
        locomotion.addProperty("swimming_at_surface", swimmingAtSurface);
        locomotion.addProperty("swimming_submerged", swimmingSubmerged);
        if (Double.isFinite(latchedWaterSurfaceY)) locomotion.addProperty("water_surface_y", latchedWaterSurfaceY);
        locomotion.addProperty("water_surface_alignment_active", swimAlignment.active());
        locomotion.addProperty("swimming_vertical_tilt", Mth.lerp(partialTick, previousSwimPitch, swimPitch));
        locomotion.addProperty("lava_dive_air", lavaDiving);
        locomotion.addProperty("lava_dive_contact", lavaDiveContact);
        locomotion.addProperty("creative_fast_flying", fastCreativeFlying);
        locomotion.addProperty("creative_fly_pitch", Mth.lerp(partialTick, previousFlyPitch, flyPitch));
        locomotion.addProperty("creative_fly_roll", Mth.lerp(partialTick, previousFlyRoll, flyRoll));
        locomotion.addProperty("crossbow_charging", crossbowChargingState);
        locomotion.addProperty("crossbow_charge_idle", crossbowChargeIdleActive);
        locomotion.addProperty("crossbow_left_arm", crossbowHeldLeft);
        locomotion.addProperty("spear_charging", spearUsingState);
        locomotion.addProperty("spear_charge_ticks", spearChargeTicks);
        locomotion.addProperty("spear_left_arm", spearChargeLeft);
        locomotion.addProperty("next_hop_action", nextHopRight ? "jump_right" : "jump_left");
        root.add("locomotion", locomotion);
        JsonArray layers = new JsonArray();
        float jumpWeight = jump.renderWeight(partialTick), landingWeight = landing.renderWeight(partialTick);
        float baseWeight = landingAdditive ? 1.0F - jumpWeight
                : (1.0F - jumpWeight) * (1.0F - landingWeight) + walkAmount * landingWeight;
        for (WeightedClip part : groundparts) {
            float gaitAmplitude = gaitDebugAmplitude(part, partialTick), rawTime = (part.idleClock
                    ? lerpWrapped(previousIdlePhase, idlePhase, partialTick)
                    : MovementTuning.gaitPhase(phase, part.reverse)) * part.clip.length();
            addLayerDebug(layers, part.layer, part.mode, part.clip, part.weight,
                    part.weight * baseWeight * gaitAmplitude, rawTime);
        }
        addOverlayLayerDebug(layers, "jump", "override_crossfade", jump, jumpWeight * (landingAdditive ? 1.0F : 1.0F - landingWeight), partialTick);
        addLoopLayerDebug(layers, "falling", "override_falling_loop", fallingLayer, partialTick);
        addLoopLayerDebug(layers, "fall_effect", "additive_high_fall_effect", fallEffectLayer, partialTick);
        addHoldLayerDebug(layers, "water_dive_air", "exclusive_hold_entry", divingIn, partialTick);
        addOverlayLayerDebug(layers, "water_dive_contact", "exclusive_contact_pose", waterDivePose,
                waterDivePose.renderWeight(partialTick), partialTick);
        if (waterDiveLooping && waterEntryHold != null) {
            float holdWeight = waterDiveLoop.renderWeight(partialTick);
            addLayerDebug(layers, "water_dive_entry_hold", "exclusive_entry_hold",
                    waterEntryHold, holdWeight, holdWeight, waterEntryHold.length());
        }
        addLoopLayerDebug(layers, "water_dive_loop", waterEntryHold != null
                ? "additive_post_entry_loop" : "exclusive_post_entry_loop", waterDiveLoop, partialTick);
        addHoldLayerDebug(layers, "lava_dive_pose", "exclusive_lava_pose", lavaDivePose, partialTick);
        addLoopLayerDebug(layers, "lava_dive_air_effect", "additive_lava_air_effect", lavaDiveAirEffect, partialTick);
        addLoopLayerDebug(layers, "lava_dive_contact_effect", "additive_lava_contact_effect", lavaDiveContactEffect, partialTick);
        addLoopLayerDebug(layers, "elytra_normal", "exclusive_elytra_loop", elytraNormal, partialTick);
        addLoopLayerDebug(layers, "elytra_high_speed", "exclusive_elytra_loop", elytraHighSpeedLoop, partialTick);
        addHoldLayerDebug(layers, "elytra_rotate", "additive_elytra_pose", elytraRotate, partialTick);
        addHoldLayerDebug(layers, "elytra_hold_firework", "elytra_item_hold", elytraHoldFirework, partialTick);
        addOverlayLayerDebug(layers, "elytra_use_firework", "elytra_item_one_shot",
                elytraUseFirework, elytraUseFirework.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "landing", landingMode(), landing, landingWeight * landingAmplitude, partialTick);
        addOverlayLayerDebug(layers, "run_stop", activeAnimationLibrary != null
                        && activeAnimationLibrary.numericSetting("run_stop", "additive", 0f) > 0.5f
                        ? "additive_deceleration" : "override_deceleration",
                runStop, runStop.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "run_start", "override_acceleration", runStart, runStart.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "run_stage_transition", "override_second_stage", runStageTransition, runStageTransition.renderWeight(partialTick), partialTick);
        addLoopLayerDebug(layers, "status_idle", "override_explicit_status_idle", statusIdle, partialTick);
        addOverlayLayerDebug(layers, "punch", "additive_action", punch, punch.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "tool_air_attack", "additive_action", toolSwing, toolSwing.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "sword_attack", "additive_action", swordAttack, swordAttack.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "hurt", "additive_damage_reaction", hurt, hurt.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "hand_in", "additive_action", handIn, handIn.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "item_switch", "additive_action", itemSwitch, itemSwitch.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "item_change_left", "additive_handed_action", itemChangeLeft, itemChangeLeft.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "item_change_right", "additive_handed_action", itemChangeRight, itemChangeRight.renderWeight(partialTick), partialTick);
        addLoopLayerDebug(layers, "held_item_pose", "additive_handed_passive_pose", heldItemPose, partialTick);
        addOverlayLayerDebug(layers, "crossbow_charge", "additive_handed_action", crossbowCharge, crossbowCharge.renderWeight(partialTick), partialTick);
        addHoldLayerDebug(layers, "crossbow_charge_idle", "additive_handed_hold", crossbowChargeIdle, partialTick);
        addLoopLayerDebug(layers, "crossbow_idle", "additive_handed_loop", crossbowIdle, partialTick);
        addLoopLayerDebug(layers, "crossbow_charged", "additive_handed_loop", crossbowCharged, partialTick);
        addOverlayLayerDebug(layers, "crossbow_shoot", "additive_handed_one_shot", crossbowShoot, crossbowShoot.renderWeight(partialTick), partialTick);
        addHoldLayerDebug(layers, "spear_charge", "additive_handed_hold", spearCharge, partialTick);
        addHoldLayerDebug(layers, "spyglass_use", "additive_handed_hold", spyglassUse, partialTick);
        addHoldLayerDebug(layers, "shield_pose", "additive_handed_hold", shieldPose, partialTick);
        addOverlayLayerDebug(layers, "spear_attack", "additive_handed_action", spearAttack, spearAttack.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "armor", "additive_action", armorIn, armorIn.renderWeight(partialTick), partialTick);
        addOverlayLayerDebug(layers, "helmet", "additive_action", armorHelmet, armorHelmet.renderWeight(partialTick), partialTick);
        addLoopLayerDebug(layers, "mining", "additive_loop", mining, partialTick);
        addLoopLayerDebug(layers, "eat", "additive_consume_loop", eating, partialTick);
        addLoopLayerDebug(layers, "drink", "additive_consume_loop", drinking, partialTick);
        addLayerDebug(layers, "crouch_" + crouch.phase(), "additive_moving_sequence", crouch.clip(),
                crouch.sample("root", partialTick).weight(), crouch.sample("root", partialTick).weight(),
                crouch.renderTime(partialTick));
        addHoldLayerDebug(layers, "fence", "additive_hold_last_frame", fence, partialTick);
        addHoldLayerDebug(layers, "creative_fly", "additive_hold_last_frame", creativeFly, partialTick);
        addClimbLayerDebug(layers, climb, partialTick);
        root.add("active_layers", layers);
        root.add("bones", bones);
        return root;
    }

	private record Direction(float forward, float backward, float left, float right, float magnitude) {

		private static final Direction NONE = new Direction(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	}

	private enum ClimbDirection {
		UP,
		DOWN,
		STILL
	}

	private void addBoneDebug(
			JsonObject bones,
			String bone,
			Pose blended,
			ModelPose bind,
			ModelPose actual,
			ModelPose skinOverlayLocal,
			List<WeightedClip> ground,
			float renderPhase,
			float partialTick,
			float landingLocomotionWeight
	) {
		JsonObject boneDebug = new JsonObject();
		JsonArray samples = new JsonArray();
		float jumpWeight = jump.renderWeight(partialTick);
		float landingWeight = landing.renderWeight(partialTick);
		float groundEffectiveWeight = landingAdditive
				? 1.0F - jumpWeight
				: (1.0F - jumpWeight) * (1.0F - landingWeight) + landingLocomotionWeight * landingWeight;
		float armGroundRetain = actionArmGroundRetain(bone, partialTick);
		groundEffectiveWeight *= armGroundRetain;
		boneDebug.addProperty("mining_arm_ground_retention", armGroundRetain);
		for (WeightedClip weighted : ground) {
			float time = (weighted.idleClock ? lerpWrapped(previousIdlePhase, idlePhase, partialTick) : MovementTuning.gaitPhase(renderPhase, weighted.reverse)) * weighted.clip.length();
			addSampleDebug(samples, weighted.layer, weighted.mode, weighted.clip, weighted.weight, weighted.weight * groundEffectiveWeight * gaitDebugAmplitude(weighted, partialTick), time, bone);
		}
		addOverlaySampleDebug(samples, "jump", "override_crossfade", jump, jumpWeight * (landingAdditive ? 1.0F : 1.0F - landingWeight), partialTick, bone);
		addLoopSampleDebug(samples, "falling", "override_falling_loop", fallingLayer, partialTick, bone);
		addOverlaySampleDebug(samples, "landing", landingMode(), landing, landingWeight * landingAmplitude, partialTick, bone);
		addOverlaySampleDebug(samples, "punch", "additive_action", punch, punch.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "tool_air_attack", "additive_action", toolSwing, toolSwing.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "sword_attack", "additive_action", swordAttack, swordAttack.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "hurt", "additive_damage_reaction", hurt, hurt.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "hand_in", "additive_action", handIn, handIn.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "item_switch", "additive_action", itemSwitch, itemSwitch.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "armor", "additive_action", armorIn, armorIn.renderWeight(partialTick), partialTick, bone);
		addOverlaySampleDebug(samples, "helmet", "additive_action", armorHelmet, armorHelmet.renderWeight(partialTick), partialTick, bone);
		addLoopSampleDebug(samples, "mining", "additive_loop", mining, partialTick, bone);
		addLoopSampleDebug(samples, "eat", "additive_consume_loop", eating, partialTick, bone);
		addLoopSampleDebug(samples, "drink", "additive_consume_loop", drinking, partialTick, bone);
		ClipSequencePlayer.Sample crouchSample = crouch.sample(bone, partialTick);
		if (crouchSample.weight() > 0.0001F) {
			JsonObject sample = new JsonObject();
			sample.addProperty("layer", "crouch_" + crouch.phase());
			sample.addProperty("mode", "additive_moving_sequence");
			sample.addProperty("weight", crouchSample.weight());
			sample.add("pose", poseJson(Pose.from(crouchSample.pose())));
			samples.add(sample);
		}
		addHoldSampleDebug(samples, "fence", "additive_hold_last_frame", fence, partialTick, bone);
		addHoldSampleDebug(samples, "creative_fly", "additive_hold_last_frame", creativeFly, partialTick, bone);
		addClimbSampleDebug(samples, climb, partialTick, bone);
		boneDebug.add("json_clip_samples", samples);
		boneDebug.add("json_blended_pose", poseJson(blended));
		boneDebug.add("minecraft_bind_pose", modelPoseJson(bind));
		ModelPose expected = convertedPose(bind, blended);
		boneDebug.add("expected_model_part", modelPoseJson(expected));
		boneDebug.add("actual_model_part", modelPoseJson(actual));
		boneDebug.add("expected_minus_actual", modelPoseJson(expected.subtract(actual)));
		if (skinOverlayLocal != null) {
			boneDebug.addProperty("skin_overlay_space", "child_local_inherits_parent");
			boneDebug.add("skin_overlay_local_pose", modelPoseJson(skinOverlayLocal));
		}
		bones.add(bone, boneDebug);
	}

	private static void addLayerDebug(JsonArray layers, String layer, String mode, AnimationLibrary.Clip clip, float rawWeight, float effectiveWeight, float time) {
		if (clip == null || rawWeight <= 0.0001F) return;
		JsonObject value = new JsonObject();
		value.addProperty("layer", layer);
		value.addProperty("mode", mode);
		value.addProperty("clip", clip.name());
		value.addProperty("raw_weight", rawWeight);
		value.addProperty("effective_weight", effectiveWeight);
		value.addProperty("time_seconds", time);
		value.addProperty("length_seconds", clip.length());
		layers.add(value);
	}

	private static void addOverlayLayerDebug(JsonArray layers, String layer, String mode, OneShotLayer overlay, float effectiveWeight, float partialTick) {
		if (overlay.clip == null) return;
		addLayerDebug(layers, layer, mode, overlay.clip, overlay.renderWeight(partialTick), effectiveWeight, overlay.renderTime(partialTick));
	}

	private static void addSampleDebug(JsonArray samples, String layer, String mode, AnimationLibrary.Clip clip, float rawWeight, float effectiveWeight, float time, String bone) {
		if (clip == null || rawWeight <= 0.0001F) return;
		JsonObject value = new JsonObject();
		value.addProperty("layer", layer);
		value.addProperty("mode", mode);
		value.addProperty("clip", clip.name());
		value.addProperty("raw_weight", rawWeight);
		value.addProperty("effective_weight", effectiveWeight);
		value.addProperty("time_seconds", time);
		value.add("sampled_json_pose", libraryPoseJson(clip.sample(bone, time)));
		samples.add(value);
	}

	private static void addOverlaySampleDebug(JsonArray samples, String layer, String mode, OneShotLayer overlay, float effectiveWeight, float partialTick, String bone) {
		if (overlay.clip == null) return;
		addSampleDebug(samples, layer, mode, overlay.clip, overlay.renderWeight(partialTick), effectiveWeight, overlay.renderTime(partialTick), bone);
	}

	private static void addLoopLayerDebug(JsonArray layers, String layer, String mode, LoopLayer loop, float partialTick) {
		if (loop.clip == null) return;
		float weight = loop.renderWeight(partialTick);
		addLayerDebug(layers, layer, mode, loop.clip, weight, weight, loop.renderTime(partialTick));
	}

	private static void addLoopSampleDebug(JsonArray samples, String layer, String mode, LoopLayer loop, float partialTick, String bone) {
		if (loop.clip == null) return;
		float weight = loop.renderWeight(partialTick);
		addSampleDebug(samples, layer, mode, loop.clip, weight, weight, loop.renderTime(partialTick), bone);
	}

	private static void addHoldLayerDebug(JsonArray layers, String layer, String mode, HoldLayer hold, float partialTick) {
		if (hold.clip == null) return;
		addLayerDebug(layers, layer, mode, hold.clip, hold.renderWeight(partialTick), hold.renderWeight(partialTick), hold.renderTime(partialTick));
	}

	private static void addHoldSampleDebug(JsonArray samples, String layer, String mode, HoldLayer hold, float partialTick, String bone) {
		if (hold.clip == null) return;
		addSampleDebug(samples, layer, mode, hold.clip, hold.renderWeight(partialTick), hold.renderWeight(partialTick), hold.renderTime(partialTick), bone);
	}

	private static void addClimbLayerDebug(JsonArray layers, ClimbLayer climb, float partialTick) {
		if (climb.clip == null) return;
		float weight = climb.renderWeight(partialTick);
		addLayerDebug(layers, climb.stateName(), "exclusive_climbing", climb.clip, weight, weight, climb.renderTime(partialTick));
	}

	private static void addClimbSampleDebug(JsonArray samples, ClimbLayer climb, float partialTick, String bone) {
		if (climb.clip == null) return;
		float weight = climb.renderWeight(partialTick);
		addSampleDebug(samples, climb.stateName(), "exclusive_climbing", climb.clip, weight, weight, climb.renderTime(partialTick), bone);
	}

	private static JsonObject libraryPoseJson(AnimationLibrary.Pose pose) {
		JsonObject value = new JsonObject();
		value.add("position", vectorJson(pose.position()));
		value.add("rotation_degrees", vectorJson(pose.rotation()));
		value.add("scale", vectorJson(pose.scale()));
		return value;
	}

	private static JsonObject poseJson(Pose pose) {
		JsonObject value = new JsonObject();
		value.add("position", vectorJson(pose.position));
		value.add("rotation_degrees", vectorJson(pose.rotation));
		value.add("scale_delta", vectorJson(pose.scaleDelta));
		return value;
	}

	private static JsonObject modelPoseJson(ModelPose pose) {
		JsonObject value = new JsonObject();
		value.add("position", vectorJson(new Vector3f(pose.x, pose.y, pose.z)));
		value.add("rotation_degrees", vectorJson(new Vector3f(pose.xRotDegrees, pose.yRotDegrees, pose.zRotDegrees)));
		value.add("scale", vectorJson(new Vector3f(pose.xScale, pose.yScale, pose.zScale)));
		return value;
	}

	private static JsonArray vectorJson(Vector3f vector) {
		JsonArray value = new JsonArray();
		value.add(vector.x);
		value.add(vector.y);
		value.add(vector.z);
		return value;
	}

	// Model space has Y pointing down, so the clip's Y offset is subtracted.
	private static ModelPose convertedPose(ModelPose bind, Pose pose) {
		return new ModelPose(
				bind.x + pose.position.x,
				bind.y - pose.position.y,
				bind.z + pose.position.z,
				bind.xRotDegrees + pose.rotation.x,
				bind.yRotDegrees + pose.rotation.y,
				bind.zRotDegrees + pose.rotation.z,
				bind.xScale * (1.0F + pose.scaleDelta.x),
				bind.yScale * (1.0F + pose.scaleDelta.y),
				bind.zScale * (1.0F + pose.scaleDelta.z)
		);
	}

	private static void apply(ModelPart part, Pose pose) {
		if (part == null) return;
		part.x += pose.position.x;
		part.y -= pose.position.y;
		part.z += pose.position.z;
		part.xRot += (float) Math.toRadians(pose.rotation.x);
		part.yRot += (float) Math.toRadians(pose.rotation.y);
		part.zRot += (float) Math.toRadians(pose.rotation.z);
		part.xScale *= 1.0F + pose.scaleDelta.x;
		part.yScale *= 1.0F + pose.scaleDelta.y;
		part.zScale *= 1.0F + pose.scaleDelta.z;
	}

	private static Direction direction(AbstractClientPlayer player, Vec3 velocity, float horizontalSpeed) {
		float forwardInput = Mth.clamp(player.zza, -1.0F, 1.0F);
		float leftInput = Mth.clamp(player.xxa, -1.0F, 1.0F);

		// For the local player without a screen open, fall back to the raw movement keys.
		if (player instanceof LocalPlayer) {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft != null
					&& minecraft.player == player
					&& minecraft.screen == null
					&& Math.abs(forwardInput) + Math.abs(leftInput) < 0.01F) {
				forwardInput = (minecraft.options.keyUp.isDown() ? 1.0F : 0.0F) - (minecraft.options.keyDown.isDown() ? 1.0F : 0.0F);
				leftInput = (minecraft.options.keyLeft.isDown() ? 1.0F : 0.0F) - (minecraft.options.keyRight.isDown() ? 1.0F : 0.0F);
			}
		}
		float inputMagnitude = Math.min(1.0F, (float) Math.sqrt(forwardInput * forwardInput + leftInput * leftInput));
		if (Math.abs(forwardInput) >= 0.01F) {
			return new Direction(forwardInput > 0.0F ? 1.0F : 0.0F, forwardInput < 0.0F ? 1.0F : 0.0F, 0.0F, 0.0F, inputMagnitude);
		}
		if (Math.abs(leftInput) >= 0.01F) {
			return new Direction(0.0F, 0.0F, leftInput > 0.0F ? 1.0F : 0.0F, leftInput < 0.0F ? 1.0F : 0.0F, inputMagnitude);
		}
		// No input: derive the direction from the velocity relative to the body yaw.
		if (horizontalSpeed > MOVEMENT_EPSILON) {
			float yaw = (float) Math.toRadians(player.yBodyRot);
			forwardInput = (float) (velocity.z * Math.cos(yaw) - velocity.x * Math.sin(yaw));
			leftInput = (float) (velocity.x * Math.cos(yaw) + velocity.z * Math.sin(yaw));
		}
		float magnitude = Math.min(1.0F, (float) Math.sqrt(forwardInput * forwardInput + leftInput * leftInput));
		if (magnitude < 0.0001F) return new Direction(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
		if (Math.abs(forwardInput) >= Math.abs(leftInput)) {
			return new Direction(forwardInput > 0.0F ? 1.0F : 0.0F, forwardInput < 0.0F ? 1.0F : 0.0F, 0.0F, 0.0F, magnitude);
		}
		return new Direction(0.0F, 0.0F, leftInput > 0.0F ? 1.0F : 0.0F, leftInput < 0.0F ? 1.0F : 0.0F, magnitude);
	}

	private static Direction creativeFlightDirection(AbstractClientPlayer player, Vec3 velocity, float horizontalSpeed) {
		float forwardInput = Mth.clamp(player.zza, -1.0F, 1.0F);
		float leftInput = Mth.clamp(player.xxa, -1.0F, 1.0F);
		if (Math.abs(forwardInput) + Math.abs(leftInput) < 0.01F && horizontalSpeed > MOVEMENT_EPSILON) {
			float yaw = (float) Math.toRadians(player.yBodyRot);
			forwardInput = (float) (velocity.z * Math.cos(yaw) - velocity.x * Math.sin(yaw));
			leftInput = (float) (velocity.x * Math.cos(yaw) + velocity.z * Math.sin(yaw));
		}
		float magnitude = (float) Math.sqrt(forwardInput * forwardInput + leftInput * leftInput);
		if (magnitude < 0.0001F) return Direction.NONE;
		if (magnitude > 1.0F) {
			forwardInput /= magnitude;
			leftInput /= magnitude;
			magnitude = 1.0F;
		}

		return new Direction(
				Math.max(0.0F, forwardInput),
				Math.max(0.0F, -forwardInput),
				Math.max(0.0F, leftInput),
				Math.max(0.0F, -leftInput),
				magnitude
		);
	}

	private static ClimbDirection climbDirection(double verticalDelta) {
		if (verticalDelta > CLIMB_VERTICAL_EPSILON) return ClimbDirection.UP;
		if (verticalDelta < -CLIMB_VERTICAL_EPSILON) return ClimbDirection.DOWN;
		return ClimbDirection.STILL;
	}

	private static float climbTimerMultiplier(AnimationLibrary animations, double verticalDelta) {
		if (!"verticaldelta".equals(animations.timerEffect("climbing"))) return Float.NaN;
		return (float) verticalDelta * animations.timerScale("climbing");
	}

	private static FallVariant selectFallVariant(AnimationLibrary animations, float distance, float downwardSpeed) {
		float effectDistance = Math.max(0.5F, animations.numericSetting("falling", "effect_distance", FALL_EFFECT_TRIGGER_DISTANCE));
		float effectVelocity = Math.max(0.05F, animations.numericSetting("falling", "effect_velocity", FALL_EFFECT_TRIGGER_VELOCITY));
		if (animations.action("falling_effect") != null && (distance >= effectDistance || downwardSpeed >= effectVelocity)) {
			return FallVariant.EFFECT;
		}
		float freeDistance = Math.max(0.5F, animations.numericSetting("falling", "free_fall_distance", FREE_FALL_TRIGGER_DISTANCE));
		float freeVelocity = Math.max(0.05F, animations.numericSetting("falling", "free_fall_velocity", FREE_FALL_TRIGGER_VELOCITY));
		if (animations.action("falling_free_fall") != null && (distance >= freeDistance || downwardSpeed >= freeVelocity)) {
			return FallVariant.FREE_FALL;
		}
		return FallVariant.NORMAL;
	}

	private static AnimationLibrary.Clip fallClip(AnimationLibrary animations, FallVariant variant) {
		AnimationLibrary.Clip clip = variant == FallVariant.FREE_FALL || variant == FallVariant.EFFECT ? animations.action("falling_free_fall") : null;
		return clip != null ? clip : animations.action("falling");
	}

	private static AnimationLibrary.Clip selectLandingClip(AnimationLibrary animations, float distance, float impactSpeed) {
		float heavyDistance = Math.max(0.5F, animations.numericSetting("landing", "heavy_distance", 8.0F));
		float heavyVelocity = Math.max(0.05F, animations.numericSetting("landing", "heavy_velocity", 0.95F));
		float mediumDistance = Math.min(heavyDistance, Math.max(0.5F, animations.numericSetting("landing", "medium_distance", 4.0F)));
		float mediumVelocity = Math.min(heavyVelocity, Math.max(0.05F, animations.numericSetting("landing", "medium_velocity", 0.58F)));
		String action = distance >= heavyDistance || impactSpeed >= heavyVelocity
				? "landing_heavy"
				: distance >= mediumDistance || impactSpeed >= mediumVelocity
				? "landing_medium"
				: "landing_light";
		// Fall back to lighter variants, then to the generic landing clip.
		AnimationLibrary.Clip clip = animations.action(action);
		if (clip == null && "landing_heavy".equals(action)) clip = animations.action("landing_medium");
		if (clip == null) clip = animations.action("landing_light");
		return clip != null ? clip : animations.action("landing");
	}

    private static final float LOCOMOTION_RESPONSE = 6.0F;
    private static final String PART_RIGHT_ARM = "right_arm";
    private static final String PART_LEFT_ARM = "left_arm";
    private static final String PART_RIGHT_LEG = "right_leg";
    private static final String PART_LEFT_LEG = "left_leg";
    private static final float PHASE_MATCH_WINDOW = 0.15F;

    private record SwimIntent(float forward, float vertical, float movement, boolean sprinting) {}

    private boolean resumeGroundAfterDive(boolean grounded, boolean inWater, boolean moving) {
        if (!diveLanding || !grounded || inWater || !moving) {
            return false;
        }
        stateTransition.capture(lastRenderedPoses);
        diveLanding = false;
        landing.cancel();
        jump.cancel();
        waterEntryHold = null;
        waterEntryVariant = WaterEntryVariant.NONE;
        return true;
    }

    private void matchRunningContactPhase(AnimationLibrary animations) {
        if (!jump.hasClip() || lastRenderedPoses.isEmpty() || sprint < 0.5F) {
            return;
        }
        float step = Math.min(wrapUnit(phase - previousPhase), PHASE_MATCH_WINDOW);
        if (step < 0.0001F) {
            return;
        }
        float startedAt = jump.renderTime(1.0F);
        float frameAt = jump.renderTime(0.0F);
        String[] paired = {PART_RIGHT_ARM, PART_LEFT_ARM, PART_RIGHT_LEG, PART_LEFT_LEG};
        float[] leaving = new float[2];
        for (int i = 0; i < leaving.length; i++) {
            leaving[i] = MovementTuning.wrapDegrees(jump.clip.sampleOnce(paired[i], startedAt).rotation().x
                    - jump.clip.sampleOnce(paired[i], frameAt).rotation().x);
        }
        float matched = GaitPhaseMatcher.match(phase, candidate -> {
            List<WeightedClip> clips = buildGroundBlend(animations, 1.0F, (float) candidate, motion, sprint, walkStrength);
            double total = 0.0D;
            for (int i = 0; i < paired.length; i++) {
                Pose visible = lastRenderedPoses.get(paired[i]);
                if (visible == null) {
                    continue;
                }
                Pose proposed = sampleGround(paired[i], clips, (float) candidate, idlePhase, 1.0F);
                Vector3f delta = MovementTuning.shortWay(new Vector3f(proposed.rotation).sub(visible.rotation));
                total += delta.lengthSquared() * (i < 2 ? 1.0F : 0.15F);
                if (i >= 2) {
                    continue;
                }
                float outgoing = leaving[i];
                Pose after = sampleGround(paired[i], clips, wrapUnit((float) candidate + step), idlePhase, 1.0F);
                float entering = MovementTuning.wrapDegrees(after.rotation.x - proposed.rotation.x);
                // Penalize candidates whose arm swing reverses the jump clip's outgoing direction.
                if (Math.abs(outgoing) > 0.25F && outgoing * entering < 0.0F) {
                    total += 400.0F + entering * entering;
                }
            }
            return total;
        });
        previousPhase = matched;
        phase = matched;
    }

    private void startLanding(AnimationLibrary animations, float fall, float impactSpeed) {
        float fullDistance = animations.numericSetting("landing", "full_strength_distance", 0.0F);
        float fullSpeed = animations.numericSetting("landing", "full_strength_velocity", 0.8F);
        landingStrength = fullDistance > 0.0F
                ? Math.clamp(Math.max(fall / fullDistance, Math.max(0.0F, impactSpeed) / Math.max(0.01F, fullSpeed)), 0.0F, 1.0F)
                : 1.0F;
        landing.start(selectLandingClip(animations, fall, impactSpeed));
    }

    private OverlayPose sampleLanding(String bone, float partialTick) {
        OverlayPose sampled = landing.sample(bone, partialTick);
        AnimationLibrary.Pose source = sampled.pose;
        float strength = landingAdditive ? 1.0F : landingStrength;
        AnimationLibrary.Pose pose = new AnimationLibrary.Pose(
                new Vector3f(source.position()).mul(strength),
                new Vector3f(source.rotation()).mul(strength),
                new Vector3f(1.0F).lerp(source.scale(), strength));
        return new OverlayPose(pose, sampled.weight);
    }

    private static AnimationLibrary.Clip selectRunStopClip(AnimationLibrary animations, boolean moving) {
        AnimationLibrary.Clip clip = animations.action(moving ? "run_stop_walk" : "run_stop_idle");
        if (clip == null) {
            clip = animations.action("run_stop_idle");
        }
        if (clip == null) {
            clip = animations.action("run_stop_walk");
        }
        if (clip == null) {
            clip = animations.action("run_stop_legacy");
        }
        return clip;
    }

    private AnimationLibrary.Clip selectRunStartClip(AnimationLibrary animations) {
        AnimationLibrary.Clip clip = animations.handedAction("run_start", !nextRunStartRight);
        if (clip == null) {
            clip = animations.handedAction("run_start", nextRunStartRight);
        }
        if (clip != null) {
            nextRunStartRight = !nextRunStartRight;
        }
        return clip;
    }

    private void tickSprintTransitions(AnimationLibrary animations, boolean grounded, boolean continuousRun) {
        boolean settled = grounded && previousGrounded
                && jump.renderWeight(1.0F) <= 0.0001F
                && landing.renderWeight(1.0F) <= 0.0001F;
        if (settled && !continuousRun && sprintRunLatched) {
            signals.runStarted = signals.tick;
            AnimationLibrary.Clip start = selectRunStartClip(animations);
            if (start != null) {
                stateTransition.capture(lastRenderedPoses);
                runStop.cancel();
                runStart.start(start);
            }
        }

        float transitionSeconds = Math.max(0.0F, animations.numericSetting("run", "entry_duration", Float.POSITIVE_INFINITY));
        if (!runStageTransitionConsumed && sprintRunLatched && sprintElapsed >= transitionSeconds
                && animations.action("run_second_stage") != null) {
            runStageTransitionConsumed = true;
            AnimationLibrary.Clip transition = animations.handedAction("run_stage_transition", !nextRunStartRight);
            if (settled && transition != null) {
                stateTransition.capture(lastRenderedPoses);
                runStageTransition.start(transition);
            }
        }
    }

    private void beginWaterDive(AnimationLibrary animations) {
        AnimationLibrary.Clip regularAir = animations.action("water_dive_air");
        AnimationLibrary.Clip alternateAir = animations.action("water_dive_alternate_air");
        boolean hasSneakTucks = hasSneakTucks(animations);
        float alternateChance = Mth.clamp(animations.numericSetting("water_dive", "alternate_chance", 0.50F), 0.0F, 1.0F);
        boolean choseAlternate = !hasSneakTucks && alternateAir != null
                && (regularAir == null || ThreadLocalRandom.current().nextFloat() < alternateChance);
        AnimationLibrary.Clip airClip = choseAlternate ? alternateAir : regularAir;
        if (airClip == null && !hasSneakTucks) {
            airClip = alternateAir;
        }
        if (airClip == null) {
            return;
        }

        stateTransition.capture(lastRenderedPoses);
        waterEntryVariant = airClip == alternateAir ? WaterEntryVariant.CANNONBALL : WaterEntryVariant.DIVE;
        diving = true;
        waterDiveAirSeconds = 0.0F;
        waterDiveSneakChosen = false;
        falling = false;
        fallVariant = FallVariant.NONE;
        fallingLayer.cancel();
        fallEffectLayer.cancel();
        if (waterEntryVariant == WaterEntryVariant.CANNONBALL) {
            jump.cancel();
        }
        divingIn.cancel();
        waterDiveAirLoop.cancel();
    }

    private void beginLavaDive(AnimationLibrary animations) {
        if (animations.action("lava_dive_pose") == null && animations.action("lava_dive_air_effect") == null) {
            return;
        }
        stateTransition.capture(lastRenderedPoses);
        lavaDiving = true;
        falling = false;
        fallVariant = FallVariant.NONE;
        fallingLayer.cancel();
        fallEffectLayer.cancel();
        jump.cancel();
        lavaDivePose.cancel();
        lavaDiveAirEffect.cancel();
    }

    private AnimationLibrary.Clip waterAirClip(AnimationLibrary animations) {
        return animations.action(waterDiveAction(waterEntryVariant, "air", hasSneakTucks(animations)));
    }

    private AnimationLibrary.Clip waterLoopClip(AnimationLibrary animations) {
        return animations.action(waterDiveAction(waterEntryVariant, "loop", hasSneakTucks(animations)));
    }

    private static boolean hasSneakTucks(AnimationLibrary animations) {
        return animations.action("water_dive_sneak_air") != null
                || animations.action("water_dive_late_sneak_air") != null;
    }

    private void chooseWaterDiveTuck(AnimationLibrary animations, boolean sneaking) {
        if (waterDiveSneakChosen || !sneaking || waterEntryVariant != WaterEntryVariant.DIVE
                || !hasSneakTucks(animations)) {
            return;
        }
        float earlyWindow = Math.max(0.0F, animations.numericSetting("water_dive", "sneak_window_seconds", 0.30F));
        WaterEntryVariant chosen = waterDiveAirSeconds <= earlyWindow
                ? WaterEntryVariant.CANNONBALL
                : WaterEntryVariant.BELLY_FLOP;
        waterDiveSneakChosen = true;
        if (animations.action(waterDiveAction(chosen, "air", true)) != null) {
            waterEntryVariant = chosen;
            jump.cancel();
        }
    }

    private static String waterDiveAction(WaterEntryVariant variant, String phase, boolean hasSneakTucks) {
        return switch (variant) {
            case CANNONBALL -> hasSneakTucks ? "water_dive_sneak_" + phase : "water_dive_alternate_" + phase;
            case BELLY_FLOP -> "water_dive_late_sneak_" + phase;
            case DIVE, NONE -> "water_dive_" + phase;
        };
    }

    private void resumeWaterEntry(
            boolean inWater,
            boolean shallow,
            boolean grounded,
            float horizontalSpeed,
            SwimIntent intent,
            boolean swimmingAvailable) {
        if ((waterDiveContact || waterDiveLooping)
                && WaterLocomotionRules.resumeAfterEntry(inWater, shallow, grounded, horizontalSpeed,
                        intent.movement(), intent.vertical(), swimmingAvailable)) {
            stateTransition.capture(lastRenderedPoses);
            waterDiveContact = false;
            waterDiveLooping = false;
            waterEntryVariant = WaterEntryVariant.NONE;
        }
    }

    private Pose waterDiveLoopPose(Pose base, String part, float partialTick) {
        OverlayPose loop = waterDiveLoop.sample(part, partialTick);
        if (waterEntryHold == null) {
            return blendOverride(base, loop);
        }
        AnimationLibrary.Pose declaredPose = waterEntryHold.sampleOnce(part, waterEntryHold.length());
        Pose pose = blendOverride(base, new OverlayPose(declaredPose, loop.weight));
        addOverlay(pose, loop);
        return pose;
    }

    private void cancelFluidStates() {
        diving = false;
        swimming = false;
        waterDiveContact = false;
        waterDiveLooping = false;
        waterEntryHold = null;
        waterEntryVariant = WaterEntryVariant.NONE;
        lavaDiving = false;
        lavaDiveContact = false;
        shallowWaterLatched = false;
        surfaceSwimmingLatched = false;
        swimmingAtSurface = false;
        swimmingSubmerged = false;
        latchedWaterSurfaceY = Double.NaN;
        swimAlignment.clear();
        divingIn.cancel();
        waterDivePose.cancel();
        waterDiveLoop.cancel();
        waterDiveAirLoop.cancel();
        swim.cancel();
        lavaDivePose.cancel();
        lavaDiveAirEffect.cancel();
        lavaDiveContactEffect.cancel();
    }

    private void cancelAdvancedHandActions() {
        itemUse.clear();
        worldInteraction.clear();
        boolean crossbowPoseVisible = crossbowIdle.renderWeight(1.0F) > 0.0001F
                || crossbowCharged.renderWeight(1.0F) > 0.0001F;
        boolean itemPoseVisible = heldItemPose.renderWeight(1.0F) > 0.0001F;
        itemChangeLeft.cancel();
        itemChangeRight.cancel();
        crossbowCharge.cancel();
        crossbowChargeIdle.cancel();
        crossbowIdle.cancel();
        crossbowCharged.cancel();
        crossbowShoot.cancel();
        crossbowVisual.clear();
        crossbowVisualPhase = "";
        crossbowVisualCycle = 0L;
        spearCharge.cancel();
        tridentCharge.cancel();
        spyglassUse.cancel();
        shieldPose.cancel();
        shieldReaction.clear();
        lastBlockingShield = ItemStack.EMPTY;
        spearAttack.cancel();
        tridentAttack.cancel();
        throwableThrow.cancel();
        heldItemPose.cancel();
        itemIdle.cancel();
        waistBlend.cancel();
        timedPoseItem = null;
        timedPoseRemainingSeconds = -1.0F;
        useItemWaistBlend = "";
        crossbowChargingState = false;
        crossbowChargeIdleActive = false;
        spearUsingState = false;
        spearChargeTicks = 0;
        tridentUsingState = false;
        tridentChargeTicks = 0;
        if (crossbowPoseVisible || itemPoseVisible) {
            stateTransition.cancel();
        }
    }

    private void cancelForElytraFlight() {
        creativeFlying = false;
        climbing = false;
        crawling = false;
        falling = false;
        fallVariant = FallVariant.NONE;
        diveLanding = false;
        cancelFluidStates();
        jump.cancel();
        landing.cancel();
        crouch.cancel();
        fence.cancel();
        walkOnWater.cancel();
        creativeFly.cancel();
        climb.cancel();
        fallingLayer.cancel();
        fallEffectLayer.cancel();
        runStop.cancel();
        runStart.cancel();
        runStageTransition.cancel();
        punch.cancel();
        toolSwing.cancel();
        swordAttack.cancel();
        useItemAction.cancel();
        hurt.cancel();
        handIn.cancel();
        itemSwitch.cancel();
        cancelAdvancedHandActions();
        armorHelmet.cancel();
        armorIn.cancel();
        mining.cancel();
        eating.cancel();
        drinking.cancel();
    }

    private void cancelElytraLayers() {
        elytraNormal.cancel();
        elytraHighSpeedLoop.cancel();
        elytraRotate.cancel();
        elytraHoldFirework.cancel();
        elytraUseFirework.cancel();
        elytraHighSpeed = 0.0F;
        previousElytraHighSpeed = 0.0F;
        elytraBank = 0.0F;
        previousElytraBank = 0.0F;
        elytraYawInitialized = false;
    }

    private void tickPassenger(AbstractClientPlayer player, AnimationLibrary.PassengerAnimation config) {
        previousPassengerMoving = passengerMoving;
        double speed = player.getVehicle() == null ? 0.0D : player.getVehicle().getDeltaMovement().length();
        float threshold = Math.max(0.001F, config.speedThreshold());
        float targetMotion = config.moving() == null ? 0.0F
                : smoothStep(threshold * 0.65F, threshold, (float) speed);
        passengerMoving = Mth.lerp(response(LOCOMOTION_RESPONSE), passengerMoving, targetMotion);
        activePassengerVehicle = player.getVehicle();
        passengerRiderVerticalOffset = config.riderVerticalOffset();
        passengerIdleStrength = config.idleStrength();
        passengerRootVerticalOrigin = seatedRootOrigin(activePassengerVehicle == null ? null
                : activePassengerVehicle.getClass(), config.pose());
        PassengerRideDynamics.update(activePassengerVehicle, config);

        passengerPose.tick(config.pose() != null, config.pose());
        passengerIdle.tick(config.idle() != null, config.idle());
        passengerFast.tick(config.moving() != null, config.moving());
        stateTransition.tick();
        previousGrounded = player.onGround();
        airborneTicks = 0;
        if (!ridingPassenger) {
            previousAttackDown = false;
            previousSwinging = player.swinging;
            previousSwingTime = player.swingTime;
        }
    }

    private void tickVehicleHold(AbstractClientPlayer player) {
        previousHoldWeight = holdWeight;
        previousTuckWeight = tuckWeight;
        Entity vehicle = player.getVehicle();
        boolean minecart = vehicle instanceof AbstractMinecart;
        boolean holds = minecart && !TouchMotionBridge.ridesMinecarts();
        boolean leftLegHidden = minecart && !TouchMotionBridge.seatsMinecartLegs();
        if (leftLegHidden) {
            seatBack = 3.0F;
        }
        float targetYaw = minecart ? Mth.wrapDegrees(vehicle.getYRot() - player.yBodyRot) : cartYaw;
        previousCartYaw = holdingRim ? cartYaw : targetYaw;
        cartYaw = targetYaw;
        // The rim hold stays active until its weight has fully faded out.
        holdingRim = holds || holdingRim && holdWeight > 0.0F;
        float step = 0.2F;
        holdWeight = Mth.approach(holdWeight, holds ? 1.0F : 0.0F, step);
        tuckWeight = Mth.approach(tuckWeight, leftLegHidden ? 1.0F : 0.0F, step);
    }

    private void applyVehicleHold(String bone, Pose pose, float partialTick) {
        boolean right = bone.startsWith("right_");
        float weight = OneShotLayer.smootherStep(Mth.lerp(partialTick, previousHoldWeight, holdWeight));
        if ("root".equals(bone)) {
            float seat = OneShotLayer.smootherStep(Mth.lerp(
                    partialTick,
                    Math.max(previousHoldWeight, previousTuckWeight),
                    Math.max(holdWeight, tuckWeight)));
            pose.position.z += seatBack * seat;
        } else if (bone.endsWith("_arm")) {
            if (weight > 0.0001F) {
                Vector3f shoulder = MovementTuning.armPivot(!right).add(pose.position.x, -pose.position.y, pose.position.z);
                Vector3f root = new Vector3f();
                Pose rootPose = lastRenderedPoses.get("root");
                if (rootPose != null) {
                    root.set(rootPose.position.x, -rootPose.position.y, rootPose.position.z);
                }
                Vector3f target = null;
                if (holdingRim) {
                    float turn = Mth.wrapDegrees(cartYaw - previousCartYaw);
                    turn = turn > 90.0F ? turn - 180.0F : turn < -90.0F ? turn + 180.0F : turn;
                    target = VehicleGrip.rimTarget(previousCartYaw + turn * partialTick, right);
                }
                if (target != null) {
                    Vector3f aim = VehicleGrip.aim(shoulder.add(root), target);
                    pose.rotation.set(ClipSequencePlayer.mixRotation(pose.rotation, aim, weight));
                }
            }
        } else if (bone.endsWith("_leg")) {
            float tuck = Mth.lerp(partialTick, previousTuckWeight, tuckWeight);
            if (tuck > 0.0001F) {
                pose.rotation.set(ClipSequencePlayer.mixRotation(pose.rotation, VehicleGrip.tuck(right), OneShotLayer.smootherStep(tuck)));
            }
        }
    }

    /**
     * Root Y of the pose's first frame when seated in a boat or minecart; zero for any other vehicle
     * or when there is no pose.
     */
    static float seatedRootOrigin(Class<?> vehicle, AnimationLibrary.Clip pose) {
        boolean seatedAttachment = vehicle != null && (Boat.class.isAssignableFrom(vehicle)
                || AbstractMinecart.class.isAssignableFrom(vehicle));
        return seatedAttachment && pose != null ? pose.sampleOnce("root", 0f).position().y : 0f;
    }

    private void tickRidingActions(AbstractClientPlayer player,
                                   AnimationLibrary animations) {
        boolean attackDown = isAttackDown(player);
        boolean swing = primarySwingStarted(player instanceof LocalPlayer, attackDown,
                previousAttackDown, player.swinging, previousSwinging,
                player.swingTime, previousSwingTime);
        boolean primary = !externalAttack
                && (pendingPrimaryActions > 0 || swing && !pendingUseItem);
        ItemStack main = player.getMainHandItem();
        boolean mining = !externalAttack && !isSword(main)
                && (isHoldingAttackOnBlock(player)
                || primary && pendingPrimaryBlockTarget);
        ridingActions.tick(ItemSequenceController.Input.capture(player), animations,
                primary, mining,
                pendingUseItem, pendingUseHand, pendingUseStack, pendingUseEvent);
        consumePrimaryAction();
        pendingUseItem = false;
        pendingUseStack = ItemStack.EMPTY;
        previousAttackDown = attackDown;
        previousSwinging = player.swinging;
        previousSwingTime = player.swingTime;
    }

    /**
     * Captures the base riding pose from the model, only while riding as a passenger.
     */
    public void captureRidingBase(PlayerModel model) {
        if (ridingPassenger) {
            ridingActions.capture(model);
        }
    }

    /**
     * Records the model's native frame, only while riding as a passenger.
     */
    public void captureRidingNative(PlayerModel model) {
        if (ridingPassenger) {
            ridingActions.captureNative(model);
        }
    }

    /**
     * Applies the riding actions to the model, only while riding as a passenger.
     */
    public void applyRidingActions(PlayerModel model, float partialTick) {
        if (ridingPassenger) {
            ridingActions.apply(model, partialTick);
        }
    }

    public float ridingActionWeight(String bone, float partialTick) {
        return ridingPassenger ? ridingActions.ownership(bone, partialTick) : 0f;
    }

    private void cancelPassengerLayers() {
        PassengerRideDynamics.clear(activePassengerVehicle);
        activePassengerVehicle = null;
        tuckWeight = previousTuckWeight = 0f;
        holdWeight = previousHoldWeight = 0f;
        seatBack = 0f;
        holdingRim = false;
        passengerRiderVerticalOffset = passengerRootVerticalOrigin = 0f;
        passengerIdleStrength = 1f;
        passengerPose.cancel();
        passengerIdle.cancel();
        passengerFast.cancel();
        passengerMoving = previousPassengerMoving = 0f;
    }

    private static boolean canAnimate(AbstractClientPlayer player) {
        return !player.isSpectator();
    }

    private void tickAmbientAnimations(
            AbstractClientPlayer player, AnimationLibrary animations, boolean compatible,
            boolean actionFree, boolean stationary, boolean groundMovement,
            boolean jumpStarted, boolean swingStarted, boolean miningBlock,
            String startEmote) {
        int scanInterval = Mth.clamp(Math.round(animations.numericSetting(
                "music_listening", "scan_interval_ticks", 10f)), 1, 100);
        if (--musicScanCooldown <= 0) {
            String source = animations.stringSetting("music_listening", "source", "activejukebox");
            float radius = Mth.clamp(animations.numericSetting("music_listening", "radius", 12f), 1f, 32f);
            musicNearby = "activejukebox".equals(source) && hasActiveJukeboxNearby(player, radius);
            musicScanCooldown = scanInterval;
        }

        if (!compatible) {
            if (musicListening.isActive() || greeting.hasClip() || idleEvent.hasClip()) {
                stateTransition.capture(lastRenderedPoses);
            }
            musicListening.cancel();
            greeting.cancel();
            idleEvent.cancel();
            ambientStillSeconds = 0f;
            resetMusicTolerance();
            idleEventCooldownInitialized = false;
            previousMusicMiningBlock = miningBlock;
            return;
        }

        if (stationary) {
            ambientStillSeconds += TICK_SECONDS;
            musicMovementSeconds = 0f;
        } else {
            ambientStillSeconds = 0f;
        }

        if (startEmote != null && stationary) {
            AnimationLibrary.Clip clip = animations.clip(startEmote);
            if (clip != null) {
                stateTransition.capture(lastRenderedPoses);
                musicListening.cancel();
                musicStopping = false;
                resetMusicTolerance();
                idleEvent.cancel();
                greeting.start(clip);
            }
        }

        if (greeting.hasClip()) {
            if (!stationary) {
                stateTransition.capture(lastRenderedPoses);
                greeting.cancel();
                idleEventCooldownInitialized = false;
                return;
            }
            greeting.tick(!greeting.finished());
            musicListening.tick(false, null);
            return;
        }

        AnimationLibrary.Clip musicClip = animations.action("music_listening");
        float musicStartDelay = Math.max(0f, animations.numericSetting(
                "music_listening", "start_delay_seconds", 1f));
        float musicStopDelay = Math.max(0f, animations.numericSetting(
                "music_listening", "movement_stop_delay_seconds", 1f));
        boolean musicWasActive = musicListening.isActive();
        if (musicWasActive) {
            if (groundMovement) musicMovementSeconds += TICK_SECONDS;
            else musicMovementSeconds = 0f;
            if (jumpStarted) musicJumpCount++;
            if (swingStarted) {
                if (miningBlock) musicMiningCount++;
                else musicAttackCount++;
            } else if (miningBlock && !previousMusicMiningBlock) {
                musicMiningCount++;
            }
        }
        previousMusicMiningBlock = miningBlock;
        boolean toleranceExceeded = musicWasActive && (musicMovementSeconds >= musicStopDelay
                || musicJumpCount >= 2 || musicAttackCount >= 2 || musicMiningCount >= 2);
        if (toleranceExceeded || musicWasActive && !musicNearby) {
            musicStopping = true;
        }
        if (musicStopping && !musicWasActive) {
            musicStopping = false;
        }
        boolean startMusic = !musicWasActive && !musicStopping && actionFree && stationary
                && ambientStillSeconds >= musicStartDelay;
        if (startMusic) resetMusicTolerance();
        boolean playMusic = musicNearby && musicClip != null && !musicStopping
                && (musicWasActive || startMusic);
        String itemHand = animations.stringSetting("music_listening", "item_hand", "mainhand");
        HumanoidArm musicArm = "offhand".equals(itemHand)
                ? player.getMainArm().getOpposite() : player.getMainArm();
        musicMirrored = musicArm == HumanoidArm.LEFT;
        musicListening.tick(playMusic, musicClip);
        if (musicStopping && !musicListening.isActive()) {
            musicStopping = false;
            resetMusicTolerance();
        }
        if (playMusic || musicListening.isActive()) {
            if (idleEvent.hasClip()) idleEvent.cancel();
            return;
        }

        if (!actionFree) {
            if (greeting.hasClip() || idleEvent.hasClip()) {
                stateTransition.capture(lastRenderedPoses);
            }
            greeting.cancel();
            idleEvent.cancel();
            idleEventCooldownInitialized = false;
            return;
        }
        if (idleEvent.hasClip()) {
            if (!stationary) {
                stateTransition.capture(lastRenderedPoses);
                idleEvent.cancel();
                idleEventCooldownInitialized = false;
                return;
            }
            idleEvent.tick(!idleEvent.finished());
            return;
        }
        if (!stationary) {
            idleEventCooldownInitialized = false;
            return;
        }

        float minimum = Math.max(1f, animations.numericSetting(
                "idle_events", "min_interval_seconds", 20f));
        float maximum = Math.max(minimum, animations.numericSetting(
                "idle_events", "max_interval_seconds", 45f));
        if (!idleEventCooldownInitialized) {
            idleEventCooldown = randomRange(minimum, maximum);
            idleEventCooldownInitialized = true;
        }
        idleEventCooldown -= TICK_SECONDS;
        if (idleEventCooldown > 0f) return;
        float chance = Mth.clamp(animations.numericSetting("idle_events", "chance", 1f), 0f, 1f);
        if (ThreadLocalRandom.current().nextFloat() <= chance) {
            signals.idleEvent = signals.tick;
            AnimationLibrary.Clip clip = selectNonRepeatingVariant(
                    animations.variants("idle_events"), false);
            if (clip != null) {
                stateTransition.capture(lastRenderedPoses);
                idleEvent.start(clip);
            }
        }
        idleEventCooldown = randomRange(minimum, maximum);
    }

    private void resetMusicTolerance() {
        musicMovementSeconds = 0f;
        musicJumpCount = 0;
        musicAttackCount = 0;
        musicMiningCount = 0;
    }

    private AnimationLibrary.Clip selectNonRepeatingVariant(
            java.util.List<AnimationLibrary.Clip> clips, boolean greetingVariant) {
        if (clips == null || clips.isEmpty()) return null;
        int previous = greetingVariant ? lastGreetingVariant : lastIdleEventVariant;
        int index;
        if (clips.size() == 1) index = 0;
        else {
            index = ThreadLocalRandom.current().nextInt(clips.size() - 1);
            // skip over the previous pick; no previous pick yet means every variant is allowed
            if (previous >= 0 && index >= previous) index++;
        }
        if (greetingVariant) lastGreetingVariant = index;
        else lastIdleEventVariant = index;
        return clips.get(index);
    }

    private static float randomRange(float minimum, float maximum) {
        if (maximum <= minimum) return minimum;
        return (float) ThreadLocalRandom.current().nextDouble(minimum, maximum);
    }

    private static boolean hasActiveJukeboxNearby(AbstractClientPlayer player, float radius) {
        BlockPos center = player.blockPosition();
        int range = Mth.ceil(radius);
        float radiusSquared = radius * radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -range; x <= range; x++) {
            for (int y = -range; y <= range; y++) {
                for (int z = -range; z <= range; z++) {
                    if (x * x + y * y + z * z > radiusSquared) continue;
                    cursor.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    BlockState state = player.level().getBlockState(cursor);
                    if (!state.is(Blocks.JUKEBOX)) continue;
                    if (player.level().getBlockEntity(cursor) instanceof JukeboxBlockEntity jukebox
                            && jukebox.getSongPlayer().isPlaying()) return true;
                    if (state.getValue(JukeboxBlock.HAS_RECORD)) return true;
                }
            }
        }
        return false;
    }

    private void tickBiomeAnimations(AbstractClientPlayer player, AnimationLibrary animations,
                                     boolean movingNow, boolean onFence, boolean inShallowWater) {
        AnimationLibrary.BiomeAnimation rule = animations.biomeAnimation(
                player.level().getBiome(player.blockPosition()));
        int requestedRule = rule == null ? -1 : rule.ruleId();
        AnimationLibrary.Clip requestedPose = rule == null ? null : rule.pose();
        if (requestedRule != activeBiomeRule || requestedPose != activeBiomePoseClip) {
            if (biomePose.isActive()) stateTransition.capture(lastRenderedPoses);
            biomePose.cancel();
            activeBiomeRule = requestedRule;
            activeBiomePoseClip = requestedPose;
            activeBiomePoseLayer = rule == null ? "fullbody" : rule.poseLayer();
            biomeEventCooldown = rule == null ? 0f : randomBiomeInterval(rule);
        }

        boolean ordinaryBodyState = !elytraFlying && !creativeFlying && !climbing && !crawling
                && !falling && !diving && !waterDiveContact && !waterDiveLooping && !swimming
                && !lavaDiving && !lavaDiveContact && !inShallowWater && !onFence;
        biomePose.tick(ordinaryBodyState && requestedPose != null, requestedPose);

        biomeEvent.tick(biomeEvent.hasClip() && !biomeEvent.finished());
        boolean eventEligible = rule != null && rule.event() != null && ordinaryBodyState
                && (rule.eventWhileMoving() || !movingNow) && !cold.hasClip();
        if (!biomeEvent.hasClip() && eventEligible) {
            biomeEventCooldown = Math.max(0f, biomeEventCooldown - TICK_SECONDS);
            if (biomeEventCooldown <= 0f) {
                if (ThreadLocalRandom.current().nextDouble() <= rule.chance()) {
                    activeBiomeEventLayer = rule.eventLayer();
                    biomeEvent.start(rule.event());
                }
                biomeEventCooldown = randomBiomeInterval(rule);
            }
        }
    }

    private static float randomBiomeInterval(AnimationLibrary.BiomeAnimation rule) {
        float minimum = Math.max(0f, rule.minimumSeconds());
        float maximum = Math.max(minimum, rule.maximumSeconds());
        if (maximum <= minimum + 0.0001f) return minimum;
        return minimum + ThreadLocalRandom.current().nextFloat() * (maximum - minimum);
    }

    private static boolean isColdUpperBodyBone(String bone) {
        return "body".equals(bone) || "head".equals(bone)
                || "right_arm".equals(bone) || "left_arm".equals(bone);
    }

    private static boolean biomeLayerAllowsBone(String layer, String bone) {
        return !"upperbody".equals(layer) || isColdUpperBodyBone(bone);
    }

    private static boolean isDryCrawling(AbstractClientPlayer player) {
        return player.isVisuallySwimming() && !player.isInWater()
                && !player.isUnderWater() && !player.isEyeInFluid(FluidTags.WATER);
    }

    private static boolean isCreativeFlying(AbstractClientPlayer player) {
        return player.getAbilities().mayfly && player.getAbilities().flying;
    }

    private static boolean isFastCreativeFlight(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (player instanceof LocalPlayer && minecraft != null && minecraft.player == player) {
            return player.isSprinting() || player.isShiftKeyDown()
                    || minecraft.options.keySprint.isDown();
        }
        return player.isSprinting() || player.isShiftKeyDown();
    }

    private static SwimIntent swimIntent(AbstractClientPlayer player, Vec3 velocity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (player instanceof LocalPlayer && minecraft != null && minecraft.player == player) {
            boolean up = minecraft.options.keyJump.isDown();
            boolean down = minecraft.options.keyShift.isDown();
            float vertical = up == down ? 0f : up ? 1f : -1f;
            float forward = Mth.clamp(player.zza, -1f, 1f);
            float inputMagnitude = Mth.clamp(Math.abs(player.zza) + Math.abs(player.xxa), 0f, 1f);
            boolean sprinting = player.isSprinting() || minecraft.options.keySprint.isDown();
            return new SwimIntent(forward, vertical, inputMagnitude, sprinting);
        }
        double yaw = Math.toRadians(player.getYRot());
        double forwardVelocity = velocity.x * -Math.sin(yaw) + velocity.z * Math.cos(yaw);
        float forward = Math.abs(forwardVelocity) < 0.01 ? 0f : forwardVelocity > 0.0 ? 1f : -1f;
        float vertical = Math.abs(velocity.y) < SWIM_VERTICAL_EPSILON ? 0f : velocity.y > 0.0 ? 1f : -1f;
        float magnitude = Mth.clamp((float) velocity.horizontalDistance() / 0.1f, 0f, 1f);
        return new SwimIntent(forward, vertical, magnitude, player.isSprinting());
    }

    private static boolean isStandingOnFence(AbstractClientPlayer player) {
        return player.onGround() && player.getBlockStateOn().is(BlockTags.FENCES);
    }

    private static double findOccupiedShallowWaterSurfaceY(AbstractClientPlayer player) {
        return ShallowWaterGeometry.occupiedSurface(player.level(), player.getBoundingBox());
    }

    private record HandedClip(AnimationLibrary.Clip clip, boolean mirror) {
    }

    /**
     * Highest surface of a one-block-deep water column resting on solid ground
     * under the player's footprint, or NaN if there is none in range.
     */
    private static double findShallowWaterSurfaceY(AbstractClientPlayer player, double maxBelowFeet) {
        AABB bounds = player.getBoundingBox();
        double inset = Math.min(0.2, (bounds.maxX - bounds.minX) * 0.25);
        double insetZ = Math.min(0.2, (bounds.maxZ - bounds.minZ) * 0.25);
        double[] xs = {bounds.minX + inset, bounds.maxX - inset, player.getX()};
        double[] zs = {bounds.minZ + insetZ, bounds.maxZ - insetZ, player.getZ()};
        int startY = Mth.floor(bounds.minY + 0.2);
        int minY = Mth.floor(bounds.minY - maxBelowFeet - 1.0);
        double highest = Double.NaN;

        for (double sampleX : xs) {
            for (double sampleZ : zs) {
                for (int y = startY; y >= minY; y--) {
                    BlockPos pos = BlockPos.containing(sampleX, y, sampleZ);
                    FluidState fluid = player.level().getFluidState(pos);
                    if (fluid.is(FluidTags.WATER)) {
                        // Only a single water block with no water above or below
                        // and a solid block underneath counts as shallow water.
                        if (!player.level().getFluidState(pos.above()).is(FluidTags.WATER)
                                && !player.level().getFluidState(pos.below()).is(FluidTags.WATER)
                                && player.level().getBlockState(pos.below()).blocksMotion()) {
                            double top = pos.getY() + fluid.getHeight(player.level(), pos);
                            if (top >= bounds.minY - maxBelowFeet - 0.05) {
                                highest = Double.isFinite(highest) ? Math.max(highest, top) : top;
                            }
                        }
                        break;
                    }
                    if (!player.level().getBlockState(pos).isAir()) {
                        break;
                    }
                }
            }
        }
        return highest;
    }

    /**
     * Highest water surface under the player's footprint, following connected
     * water up to 16 blocks; NaN if there is none in range.
     */
    private static double findWaterSurfaceY(AbstractClientPlayer player, double maxBelowFeet) {
        AABB bounds = player.getBoundingBox();
        double inset = Math.min(0.15, (bounds.maxX - bounds.minX) * 0.25);
        double[] xs = {player.getX(), bounds.minX + inset, bounds.maxX - inset};
        double[] zs = {player.getZ(), bounds.minZ + inset, bounds.maxZ - inset};
        int startY = Mth.floor(bounds.minY + 0.35);
        int minY = Mth.floor(bounds.minY - maxBelowFeet - 1.0);
        double highest = Double.NaN;

        for (double x : xs) {
            for (double z : zs) {
                for (int y = startY; y >= minY; y--) {
                    BlockPos pos = BlockPos.containing(x, y, z);
                    FluidState fluid = player.level().getFluidState(pos);
                    if (fluid.is(FluidTags.WATER)) {
                        BlockPos.MutableBlockPos top = pos.mutable();
                        int climbed = 0;
                        while (climbed < 16 && player.level().getFluidState(top.above()).is(FluidTags.WATER)) {
                            top.move(net.minecraft.core.Direction.UP);
                            climbed++;
                        }
                        FluidState topFluid = player.level().getFluidState(top);
                        double surface = top.getY() + topFluid.getHeight(player.level(), top);
                        if (surface >= bounds.minY - maxBelowFeet - 0.05) {
                            highest = Double.isFinite(highest) ? Math.max(highest, surface) : surface;
                        }
                        break;
                    }
                    if (!player.level().getBlockState(pos).isAir()) {
                        break;
                    }
                }
            }
        }
        return highest;
    }

    private static float solidLandingDistanceBelow(AbstractClientPlayer player, float maxDistance) {
        double footY = player.getBoundingBox().minY;
        Vec3 start = new Vec3(player.getX(), footY - 0.001, player.getZ());
        Vec3 end = start.add(0.0, -Math.max(1.0F, maxDistance), 0.0);
        HitResult hit = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return maxDistance;
        }
        return Math.max(0.0F, (float) (footY - hit.getLocation().y));
    }

    /**
     * Distance from the player's feet down to water in the column directly below.
     */
    private static float waterLandingDistanceDirectlyBelow(AbstractClientPlayer player) {
        return fluidLandingDistanceDirectlyBelow(player, FluidTags.WATER);
    }

    /**
     * Checks only the column directly below the feet, up to 48 blocks; a
     * non-air block before the fluid yields infinity.
     */
    private static float fluidLandingDistanceDirectlyBelow(AbstractClientPlayer player, TagKey<Fluid> tag) {
        double footY = player.getBoundingBox().minY;
        BlockPos.MutableBlockPos cursor = BlockPos.containing(player.getX(), footY - 0.01, player.getZ()).mutable();
        for (int i = 0; i < 48; i++) {
            FluidState fluid = player.level().getFluidState(cursor);
            if (fluid.is(tag)) {
                double y = cursor.getY() + fluid.getHeight(player.level(), cursor);
                return Math.max(0.0F, (float) (footY - y));
            }
            if (!player.level().getBlockState(cursor).isAir()) {
                return Float.POSITIVE_INFINITY;
            }
            cursor.move(net.minecraft.core.Direction.DOWN);
        }
        return Float.POSITIVE_INFINITY;
    }

    private static boolean isMiningTool(ItemStack stack) {
        return stack != null && !stack.isEmpty() && (stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES));
    }

    private static boolean isSword(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.SWORDS);
    }

    private boolean startGeneralItemChange(AnimationLibrary library, ItemStack stack,
                                           HumanoidArm visualArm) {
        HandedClip handedClip = handedClip(library, stack, "item_change", visualArm);
        AnimationLibrary.Clip clip = handedClip.clip();
        if (clip == null) {
            return false;
        }
        if (visualArm == HumanoidArm.LEFT) {
            itemChangeLeft.start(clip);
        } else {
            itemChangeRight.start(clip);
        }
        return true;
    }

    private boolean startHandIn(AnimationLibrary library, ItemStack stack,
                                HumanoidArm visualArm, boolean allowDefault) {
        // Without a default allowed, only items with their own "hand_in" binding animate.
        if (!allowDefault && !library.hasItemBinding(stack, "hand_in")) {
            return false;
        }
        HandedClip handedClip = handedClip(library, stack, "hand_in", visualArm);
        AnimationLibrary.Clip clip = handedClip.clip();
        if (clip == null) {
            return false;
        }
        handInMirrored = handedClip.mirror();
        handInLeft = visualArm == HumanoidArm.LEFT;
        handIn.start(clip);
        resetTimedPoseDuration(library, stack);
        return true;
    }

    private void resetTimedPoseDuration(AnimationLibrary library, ItemStack stack) {
        float duration = library.numericSetting(stack, "pose", "pose_duration", -1.0F);
        timedPoseItem = duration >= 0.0F && stack != null && !stack.isEmpty() ? stack.getItem() : null;
        timedPoseRemainingSeconds = duration;
    }

    private static HandedClip handedClip(AnimationLibrary library, ItemStack stack,
                                         String trigger, HumanoidArm visualArm) {
        AnimationLibrary.HandedAnimation selected = library.handedClipFor(stack, trigger,
                visualArm == HumanoidArm.LEFT);
        return new HandedClip(selected.clip(), selected.mirror());
    }

    private HandedClip nextAttackComboClip(AnimationLibrary library, ItemStack stack,
                                           HumanoidArm visualArm, int tick) {
        return attackCombo.next(stack, library.handedClipsFor(stack, "attack", visualArm == HumanoidArm.LEFT), tick);
    }

    private void consumePrimaryAction() {
        if (pendingPrimaryActions <= 0) {
            return;
        }
        pendingPrimaryActions--;
        pendingPrimaryActionTicks = 0;
        if (pendingPrimaryActions == 0) {
            pendingPrimaryBlockTarget = false;
            pendingPrimaryAttackStrength = 0.0F;
        }
    }

    private void beginGenericUse(AnimationLibrary library, ItemStack stack,
                                 HumanoidArm visualArm) {
        HandedClip handedClip = handedClip(library, stack, "useitem", visualArm);
        AnimationLibrary.Clip clip = handedClip.clip();
        if (clip == null) {
            handedClip = handedClip(library, stack, "interact", visualArm);
            clip = handedClip.clip();
        }
        if (clip == null) {
            handedClip = handedClip(library, ItemStack.EMPTY, "attack", visualArm);
            clip = handedClip.clip();
        }
        if (clip == null) {
            return;
        }

        stateTransition.captureForRetrigger(lastRenderedPoses);
        punch.cancel();
        toolSwing.cancel();
        swordAttack.cancel();
        useItemActionMirrored = handedClip.mirror();
        useItemAction.retriggerImmediate(clip, 1.0F);
    }

    private void beginBlockMining(AnimationLibrary library, ItemStack stack,
                                  HumanoidArm visualArm) {
        boolean wasActive = useItemAction.hasClip()
                || punch.hasClip()
                || toolSwing.hasClip()
                || swordAttack.hasClip()
                || handIn.hasClip()
                || itemSwitch.hasClip()
                || itemChangeLeft.hasClip()
                || itemChangeRight.hasClip();
        if (wasActive) {
            HandedClip handedClip = handedClip(library, stack, "mining", visualArm);
            AnimationLibrary.Clip miningClip = handedClip.clip();
            if (miningClip != null) {
                stateTransition.captureForRetrigger(lastRenderedPoses);
                miningMirrored = handedClip.mirror();
                mining.retriggerImmediate(miningClip, 1.0F);
            }
        }
        useItemAction.cancel();
        punch.cancel();
        toolSwing.cancel();
        swordAttack.cancel();
        handIn.cancel();
        itemSwitch.cancel();
        itemChangeLeft.cancel();
        itemChangeRight.cancel();
    }

    private boolean primaryRetriggerReady(AnimationLibrary library, ItemStack stack,
                                          boolean mining, boolean tool,
                                          boolean sword, boolean spear,
                                          boolean trident) {
        if (mining) {
            return !this.mining.isActive()
                    || this.mining.retriggerReady(library.retriggerProgress(stack, "mining", RETRIGGER_PROGRESS_PERCENT));
        }
        if (tool && toolSwing.hasClip()) {
            return toolSwing.retriggerReady(library.retriggerProgress(stack, "attack", RETRIGGER_PROGRESS_PERCENT));
        }
        if (sword && swordAttack.hasClip()) {
            return swordAttack.retriggerReady(library.retriggerProgress(stack, "attack", RETRIGGER_PROGRESS_PERCENT));
        }
        if (spear && spearAttack.hasClip()) {
            return spearAttack.retriggerReady(library.retriggerProgress(stack, "spear", RETRIGGER_PROGRESS_PERCENT));
        }
        if (trident && tridentAttack.hasClip()) {
            return tridentAttack.retriggerReady(library.retriggerProgress(stack, "attack", RETRIGGER_PROGRESS_PERCENT));
        }
        return !punch.hasClip() || punch.retriggerReady(library.retriggerProgress(stack, "attack", RETRIGGER_PROGRESS_PERCENT));
    }

    private float primaryActionCover(String boneName, float partialTick) {
        float cover = HeldPoseRules.cover(mining.clip,
                miningMirrored ? oppositeBone(boneName) : boneName,
                mining.renderWeight(partialTick));
        cover = Math.max(cover, HeldPoseRules.cover(toolSwing.clip,
                toolSwingMirrored ? oppositeBone(boneName) : boneName,
                toolSwing.renderWeight(partialTick)));
        cover = Math.max(cover, HeldPoseRules.cover(punch.clip,
                punchMirrored ? oppositeBone(boneName) : boneName,
                punch.renderWeight(partialTick)));
        cover = Math.max(cover, HeldPoseRules.cover(spearAttack.clip,
                spearAttackLeft ? oppositeBone(boneName) : boneName,
                spearAttack.renderWeight(partialTick)));
        cover = Math.max(cover, HeldPoseRules.cover(tridentAttack.clip,
                tridentAttackLeft ? oppositeBone(boneName) : boneName,
                tridentAttack.renderWeight(partialTick)));
        return Math.max(cover, HeldPoseRules.cover(swordAttack.clip,
                boneName, swordAttack.renderWeight(partialTick)));
    }

    private static boolean lunges(ItemStack stack) {
        return false;
    }

    private String idleBaseRole() {
        if (elytraFlying) {
            return "elytra_flight_base";
        }
        if (creativeFlying) {
            return "creative_flight_base";
        }
        if (climbing) {
            return "climbing_base";
        }
        if (diving) {
            return "diving_base";
        }
        if (waterDiveContact) {
            return "water_dive_contact_base";
        }
        if (waterDiveLooping) {
            return "water_dive_loop_base";
        }
        if (swimming) {
            return "swimming_base";
        }
        if (lavaDiving) {
            return "lava_dive_air_base";
        }
        if (lavaDiveContact) {
            return "lava_dive_contact_base";
        }
        if (diveLanding) {
            return "dive_landing_base";
        }
        return "falling_base";
    }

    private void noteLanding(AbstractClientPlayer player, AnimationLibrary library) {
        float heavyDistance = Math.max(0.5F, library.numericSetting("landing", "heavy_distance", 8.0F));
        float heavyVelocity = Math.max(0.05F, library.numericSetting("landing", "heavy_velocity", 0.95F));
        // Medium thresholds never exceed the heavy ones.
        float mediumDistance = Math.min(heavyDistance,
                Math.max(0.5F, library.numericSetting("landing", "medium_distance", 4.0F)));
        float mediumVelocity = Math.min(heavyVelocity,
                Math.max(0.05F, library.numericSetting("landing", "medium_velocity", 0.58F)));
        signals.landed = player.tickCount;
        signals.landingWeight = MotionSignals.landingWeight(airborneFallDistance, airbornePeakDownSpeed,
                mediumDistance, mediumVelocity, heavyDistance, heavyVelocity);
    }

    private void startSpearAttack(AnimationLibrary.Clip clip, boolean left) {
        if (clip == null) {
            return;
        }
        stateTransition.capture(lastRenderedPoses);
        spearAttackLeft = left;
        spearAttack.cancel();
        spearAttack.start(clip);
    }

    private void startTridentAttack(AnimationLibrary.Clip clip, boolean left) {
        if (clip == null) {
            return;
        }
        stateTransition.capture(lastRenderedPoses);
        tridentAttackLeft = left;
        tridentAttack.cancel();
        tridentAttack.start(clip, 1.0F);
    }

    private static HumanoidArm visualArm(AbstractClientPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    private float actionArmGroundRetain(String bone, float partialTick) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone)) {
            return 1F;
        }
        boolean jumpingNow = jump.renderWeight(partialTick) > 0.0001F;
        boolean sprintingNow = Mth.lerp(partialTick, previousSprint, sprint) >= 0.5F;

        boolean customMining = Float.isFinite(actionBaseRetain("mining", bone));
        boolean customAttack = Float.isFinite(actionBaseRetain("attack", bone));

        float miningWeight = Math.max(customMining ? 0F : mining.renderWeight(partialTick),
                customAttack ? 0F : toolSwing.renderWeight(partialTick));
        float consumeWeight = Math.max(eating.renderWeight(partialTick),
                drinking.renderWeight(partialTick));
        float attackWeight = customAttack ? 0F : Math.max(punch.renderWeight(partialTick),
                swordAttack.renderWeight(partialTick));
        float crossbowWeight = Math.max(Math.max(crossbowCharge.renderWeight(partialTick),
                        crossbowChargeIdle.renderWeight(partialTick)),
                Math.max(Math.max(crossbowIdle.renderWeight(partialTick), crossbowCharged.renderWeight(partialTick)),
                        crossbowShoot.renderWeight(partialTick)));
        float spearWeight = Math.max(spearCharge.renderWeight(partialTick), spearAttack.renderWeight(partialTick));
        float tridentWeight = Math.max(tridentCharge.renderWeight(partialTick),
                tridentAttack.renderWeight(partialTick));
        float equipWeight = Math.max(Math.max(handIn.renderWeight(partialTick), itemSwitch.renderWeight(partialTick)),
                Math.max(itemChangeLeft.renderWeight(partialTick), itemChangeRight.renderWeight(partialTick)));
        float result = configuredRetain(miningWeight, miningLocomotionInfluence, sprintingNow, jumpingNow);
        float consumeRetain = Mth.lerp(Mth.clamp(consumeWeight, 0F, 1F), 1F, CONSUME_ARM_LOCOMOTION_RETAIN);
        result = Math.min(result, consumeRetain);
        result = Math.min(result, configuredRetain(attackWeight, attackLocomotionInfluence, sprintingNow, jumpingNow));
        result = Math.min(result, configuredRetain(useItemAction.renderWeight(partialTick), useItemLocomotionInfluence,
                sprintingNow, jumpingNow));
        result = Math.min(result, configuredRetain(crossbowWeight, crossbowLocomotionInfluence, sprintingNow,
                jumpingNow));
        result = Math.min(result, configuredRetain(spearWeight, spearLocomotionInfluence, sprintingNow, jumpingNow));
        result = Math.min(result, configuredRetain(tridentWeight, tridentLocomotionInfluence, sprintingNow,
                jumpingNow));

        result = Math.min(result, configuredRetain(HeldPoseRules.underAction(heldItemPose.renderWeight(partialTick),
                        primaryActionCover(bone, partialTick)),
                heldPoseLocomotionInfluence, sprintingNow, jumpingNow, isVisualHandBone(bone, heldItemPoseLeft)));
        result = Math.min(result, configuredRetain(itemIdle.renderWeight(partialTick), itemIdleLocomotionInfluence,
                sprintingNow, jumpingNow, isVisualHandBone(bone, itemIdleLeft)));
        result = Math.min(result, configuredRetain(mapViewPose.renderWeight(partialTick), mapViewLocomotionInfluence,
                sprintingNow, jumpingNow));

        result = Math.min(result, 1F - bothHandsWeight(bone, partialTick));
        return Math.min(result,
                configuredRetain(equipWeight, equipLocomotionInfluence, sprintingNow, jumpingNow,
                        isVisualHandBone(bone, handInLeft)));
    }

    private float armSwingSuppressionWeight(String bone, float partialTick) {
        if (activeAnimationLibrary == null || (!"left_arm".equals(bone) && !"right_arm".equals(bone))) {
            return 0F;
        }
        // Bit mask of arms: 1 = left arm, 2 = right arm.
        int selectedArms = (int) activeAnimationLibrary.numericSetting(heldItemPoseStack, "pose",
                "disable_locomotion_arm_swing", 0F);
        int arm = "left_arm".equals(bone) ? 1 : 2;
        if ((selectedArms & arm) == 0) {
            return 0F;
        }

        String authoredBone = heldItemPoseMirrored ? oppositeBone(bone) : bone;
        if (!ClipSequencePlayer.hasTrack(heldItemPose.clip, authoredBone)) {
            return 0F;
        }
        OverlayPose held = withDeclarativeBlend(heldItemPoseStack, "pose",
                sampleHanded(heldItemPose, bone, partialTick, heldItemPoseMirrored), partialTick);
        return HeldPoseRules.underAction(held.weight, primaryActionCover(bone, partialTick));
    }

    private float bothHandsWeight(String bone, float partialTick) {
        float weight = 0F;
        if (HeldPoseRules.holdsWithBothHands(heldItemPose.clip)) {
            weight = HeldPoseRules.underAction(heldItemPose.renderWeight(partialTick),
                    primaryActionCover(bone, partialTick));
        }
        if (HeldPoseRules.holdsWithBothHands(crossbowVisual.clip())) {
            weight = Math.max(weight, crossbowVisual.sample(bone, partialTick).weight());
        }
        for (OneShotLayer action : new OneShotLayer[]{toolSwing, punch, swordAttack, spearAttack, tridentAttack}) {
            if (HeldPoseRules.holdsWithBothHands(action.clip)) {
                weight = Math.max(weight, action.renderWeight(partialTick));
            }
        }
        if (HeldPoseRules.holdsWithBothHands(mining.clip)) {
            weight = Math.max(weight, mining.renderWeight(partialTick));
        }
        return Mth.clamp(weight, 0F, 1F);
    }

    private float lungeGroundRetain(String bone, float partialTick) {
        if ("right_arm".equals(bone) || "left_arm".equals(bone)
                || !ClipSequencePlayer.hasTrack(spearAttack.clip, spearAttackLeft ? oppositeBone(bone) : bone)) {
            return 1F;
        }
        return 1F - Mth.clamp(spearAttack.renderWeight(partialTick), 0F, 1F);
    }

    private float itemLocomotionTransitionRetain(float partialTick) {
        float retained = configuredTransitionRetain(handIn.renderWeight(partialTick), equipLocomotionInfluence);
        return Math.min(retained,
                configuredTransitionRetain(heldItemPose.renderWeight(partialTick), heldPoseLocomotionInfluence));
    }

    private static float configuredRetain(float layerWeight,
                                          AnimationLibrary.LocomotionInfluence influence,
                                          boolean sprinting,
                                          boolean jumping) {
        return configuredRetain(layerWeight, influence, sprinting, jumping, true);
    }

    private static float configuredRetain(float layerWeight,
                                          AnimationLibrary.LocomotionInfluence influence,
                                          boolean sprinting,
                                          boolean jumping,
                                          boolean affectedHand) {
        if (influence != null && influence.handOnly() && !affectedHand) {
            return 1F;
        }
        float configured = influence == null ? 1F : influence.select(sprinting, jumping);
        return Mth.lerp(Mth.clamp(layerWeight, 0F, 1F), 1F, Mth.clamp(configured, 0F, 1F));
    }

    private static float configuredTransitionRetain(float layerWeight,
                                                    AnimationLibrary.LocomotionInfluence influence) {
        float transition = influence == null ? 1F : influence.transition();
        return Mth.lerp(Mth.clamp(layerWeight, 0F, 1F), 1F, Mth.clamp(transition, 0F, 1F));
    }

    private static boolean isVisualHandBone(String bone, boolean left) {
        return left ? "left_arm".equals(bone) : "right_arm".equals(bone);
    }

    private static boolean isItemAttachmentBone(String bone) {
        return "left_item".equals(bone) || "right_item".equals(bone);
    }

    // Values above 1 are read as percentages.
    private static float percentageInfluence(float value) {
        if (!Float.isFinite(value)) {
            return 1F;
        }
        if (value > 1F) {
            value /= 100F;
        }
        return Mth.clamp(value, 0F, 1F);
    }

    private Pose applyHandItemUse(Pose pose, String bone, float partial) {
        boolean hand = bone.endsWith("_arm") || isItemAttachmentBone(bone);
        if (hand) {
            pose = applyCrossbowVisual(pose, bone, partial);
            addOverlay(pose, sampleHanded(throwableThrow, bone, partial, throwableThrowMirrored));
            addOverlay(pose, sampleHanded(spearCharge, bone, partial, spearChargeLeft));
            addOverlay(pose, sampleHanded(spearAttack, bone, partial, spearAttackLeft));
            addOverlay(pose, sampleHanded(tridentCharge, bone, partial, tridentChargeLeft));
            addOverlay(pose, sampleHanded(tridentAttack, bone, partial, tridentAttackLeft));
            addOverlay(pose, shieldPose.sample(bone, partial));
        }
        if (hand || "head".equals(bone)) {
            pose = applySpyglassPose(pose, bone, partial);
            addConsumptionOverlay(pose, bone, sampleConsumption(eating, bone, partial, eatingLeft));
            addConsumptionOverlay(pose, bone, sampleConsumption(drinking, bone, partial, drinkingLeft));
        }
        return pose;
    }

    private Pose applySpyglassPose(Pose base, String bone, float partial) {
        boolean owns = ClipSequencePlayer.hasTrack(spyglassUse.clip, bone)
                || spyglassUse.overlays.stream()
                        .anyMatch(overlay -> overlay.appliesTo(bone)
                                && ClipSequencePlayer.hasTrack(overlay.clip(), bone));
        return owns ? blendOverride(base, spyglassUse.sample(bone, partial)) : base;
    }

    private float swimmingItemUseArmRetain(String bone, float partial) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone)) {
            return 1F;
        }
        float cover = HeldPoseRules.cover(crossbowVisual.clip(), bone,
                crossbowVisual.sample(bone, partial).weight());
        cover = Math.max(cover, HeldPoseRules.cover(throwableThrow.clip,
                throwableThrowMirrored ? oppositeBone(bone) : bone, throwableThrow.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(spearCharge.clip,
                spearChargeLeft ? oppositeBone(bone) : bone, spearCharge.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(spearAttack.clip,
                spearAttackLeft ? oppositeBone(bone) : bone, spearAttack.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(tridentCharge.clip,
                tridentChargeLeft ? oppositeBone(bone) : bone, tridentCharge.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(tridentAttack.clip,
                tridentAttackLeft ? oppositeBone(bone) : bone, tridentAttack.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(spyglassUse.clip, bone, spyglassUse.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(shieldPose.clip, bone, shieldPose.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(eating.clip, bone, eating.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(drinking.clip, bone, drinking.renderWeight(partial)));
        return 1F - cover;
    }

    private float swimmingActionArmRetain(String bone, float partialTick) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone)) {
            return 1F;
        }
        boolean customMining = Float.isFinite(actionBaseRetain("mining", bone));
        boolean customAttack = Float.isFinite(actionBaseRetain("attack", bone));
        float miningWeight = Math.max(customMining ? 0F : mining.renderWeight(partialTick),
                customAttack ? 0F : toolSwing.renderWeight(partialTick));
        float attackWeight = customAttack ? 0F : Math.max(punch.renderWeight(partialTick),
                swordAttack.renderWeight(partialTick));

        float miningRetain = Mth.lerp(Mth.clamp(miningWeight, 0F, 1F), 1F, MINING_ARM_LOCOMOTION_RETAIN);
        float attackRetain = Mth.lerp(Mth.clamp(attackWeight, 0F, 1F), 1F, SWIM_ATTACK_ARM_LOCOMOTION_RETAIN);

        return Math.min(miningRetain, attackRetain);
    }

    private static Item equippedItem(AbstractClientPlayer player, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        return stack.isEmpty() ? null : stack.getItem();
    }

    private static boolean isMiningBlock(AbstractClientPlayer player, boolean tool) {
        if (!tool) {
            return false;
        }
        return isHoldingAttackOnBlock(player);
    }

    static boolean primarySwingStarted(boolean local,
                                       boolean attackDown,
                                       boolean previousAttackDown,
                                       boolean swinging,
                                       boolean previousSwinging,
                                       int swingTime,
                                       int previousSwingTime) {
        return (attackDown && !previousAttackDown)
                || (!local && swinging && (!previousSwinging || swingTime < previousSwingTime));
    }

    private static boolean isAttackDown(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        return player instanceof LocalPlayer && minecraft != null && minecraft.player == player
                && minecraft.screen == null && minecraft.options.keyAttack.isDown();
    }

    private static boolean isUsingItemAnimation(AbstractClientPlayer player, UseAnim expectedAnimation) {
        if (!player.isUsingItem() || player.getUseItem().isEmpty()
                || player.getUseItem().getUseAnimation() != expectedAnimation) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        return !(player instanceof LocalPlayer) || minecraft == null || minecraft.player != player
                || minecraft.screen == null && minecraft.options.keyUse.isDown();
    }

    private static boolean isHoldingAttackOnBlock(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(player instanceof LocalPlayer) || minecraft == null || minecraft.player != player) {
            return player.swinging;
        }
        return minecraft.screen == null && minecraft.options.keyAttack.isDown()
                && minecraft.hitResult != null && minecraft.hitResult.getType() == HitResult.Type.BLOCK;
    }

	/** Stops every layer and eases the continuous locomotion values back to rest. */
	private void fadeToNeutral() {
		itemUse.clear();
		worldInteraction.tick(false);
		itemSequence.suspend();
		crawling = false;
		elytraFlying = false;
		falling = false;
		fallVariant = FallVariant.NONE;
		snapshotGroundState();
		float alpha = response(GROUND_RESPONSE);
		motion = Mth.lerp(alpha, motion, 0f);
		forward = Mth.lerp(alpha, forward, 0f);
		backward = Mth.lerp(alpha, backward, 0f);
		left = Mth.lerp(alpha, left, 0f);
		right = Mth.lerp(alpha, right, 0f);
		sprint = Mth.lerp(alpha, sprint, 0f);
		landingLocomotion = Mth.lerp(alpha, landingLocomotion, 0f);
		runStopLocomotion = Mth.lerp(alpha, runStopLocomotion, 0f);
		flyPitch = Mth.lerp(response(CREATIVE_FLY_TILT_RESPONSE), flyPitch, 0f);
		flyRoll = Mth.lerp(response(CREATIVE_FLY_TILT_RESPONSE), flyRoll, 0f);
		previousSwimPitch = swimPitch;
		swimPitch = Mth.lerp(response(SWIM_TILT_RESPONSE), swimPitch, 0f);
		jump.tick(false);
		landing.tick(false);
		runStop.tick(false);
		statusIdle.tick(false, null);
		coldLatched = false;
		cold.tick(false);
		activeBiomeRule = -1;
		activeBiomePoseClip = null;
		biomeEventCooldown = 0f;
		biomePose.tick(false, null);
		biomeEvent.tick(false);
		musicListening.tick(false, null);
		greeting.tick(false);
		idleEvent.tick(false);
		idleEventCooldownInitialized = false;
		panelClip.tick(false);
		punch.tick(false);
		toolSwing.tick(false);
		swordAttack.tick(false);
		useItemAction.tick(false);
		throwableThrow.tick(false);
		hurt.tick(false);
		handIn.tick(false);
		itemSwitch.tick(false);
		itemChangeLeft.tick(false);
		itemChangeRight.tick(false);
		crossbowCharge.tick(false);
		crossbowChargeIdle.tick(false, null);
		crossbowIdle.tick(false, null);
		crossbowCharged.tick(false, null);
		crossbowShoot.tick(false);
		tickCrossbowVisual(false, false, false, false, null, null);
		spearCharge.tick(false, null);
		tridentCharge.tick(false, null);
		spyglassUse.tick(false, null);
		shieldPose.tick(false, null);
		spearAttack.tick(false);
		tridentAttack.tick(false);
		heldItemPose.tick(false, null);
		itemIdle.tick(false, null);
		waistBlend.tick(false, null);
		mapViewPose.tick(false, null);
		armorHelmet.tick(false);
		armorIn.tick(false);
		mining.tick(false, null);
		eating.tick(false, null);
		drinking.tick(false, null);
		fallingLayer.tick(false, null);
		fallEffectLayer.tick(false, null);
		divingIn.tick(false, null);
		waterDiveAirLoop.tick(false, null);
		waterDivePose.tick(false);
		waterDiveLoop.tick(false, null);
		swim.tick(false, Vec3.ZERO, false, null, null, null, null, 1f, 1f);
		lavaDivePose.tick(false, null);
		lavaDiveAirEffect.tick(false, null);
		lavaDiveContactEffect.tick(false, null);
		elytraNormal.tick(false, null);
		elytraHighSpeedLoop.tick(false, null);
		elytraRotate.tick(false, null);
		elytraHoldFirework.tick(false, null);
		elytraUseFirework.tick(false);
		crouch.cancel();
		fence.tick(false, null);
		walkOnWater.tick(false, null);
		creativeFly.tick(false, null);
		climb.tick(false, ClimbDirection.STILL, Float.NaN, null, null, null);
		stateTransition.tick();
	}

	private void snapshotGroundState() {
		previousMotion = motion;
		previousForward = forward;
		previousBackward = backward;
		previousLeft = left;
		previousRight = right;
		previousSprint = sprint;
		previousSprintElapsed = sprintElapsed;
		previousWalkStrength = walkStrength;
		previousGaitAmplitude = gaitAmplitude;
		previousBlockingStrideScale = blockingStrideScale;
		previousLandingLocomotion = landingLocomotion;
		previousRunStopLocomotion = runStopLocomotion;
		previousFlyPitch = flyPitch;
		previousFlyRoll = flyRoll;
		previousStrideDistance = strideDistance;
	}

	private String landingMode() {
		return landingAdditive ? earlyJumpLanding ? "additive_jump_landing" : "additive_landing"
			: "squash_with_moving_locomotion";
	}

	private float gaitDebugAmplitude(WeightedClip clip, float partialTick) {
		return !clip.idleClock && "normalized_blend".equals(clip.mode)
			? Mth.lerp(partialTick, previousGaitAmplitude, gaitAmplitude) : 1f;
	}

	/** Starts the panel clip whenever the spatial GUI reports a new moment. */
	private void tickPanelClip(AbstractClientPlayer player, AnimationLibrary animations) {
		int moments = SpatialGuiCompat.moments(player);
		if (panelMoments >= 0 && moments != panelMoments) {
			AnimationLibrary.Clip clip = animations.action(SpatialGuiCompat.moment());
			if (clip != null) {
				panelClipMirrored = player.getMainArm() == HumanoidArm.LEFT;
				panelClip.start(clip);
			}
		}
		panelMoments = moments;
		if (panelClip.hasClip()) panelClip.tick(!panelClip.finished());
	}

	private static float groundStrideDistance(AbstractClientPlayer player, AnimationLibrary animations) {
		Vec3 panelWalk = SpatialGuiCompat.walkVelocity(player);
		double deltaX = player.getX() - player.xo + panelWalk.x;
		double deltaZ = player.getZ() - player.zo + panelWalk.z;
		float distance = (float) Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		float minimum = Math.max(0f, animations.numericSetting("walking", "minimum_displacement", 0.0005f));
		float maximum = Math.max(minimum, animations.numericSetting("walking", "maximum_displacement", 0.35f));
		return MovementTuning.strideDistance(distance, minimum, maximum);
	}

	private static float strideLengthFor(AbstractClientPlayer player, AnimationLibrary animations) {
		String field = player.isCrouching() ? "crouch_stride_blocks_per_cycle"
			: player.isSprinting() ? "sprint_stride_blocks_per_cycle" : "stride_blocks_per_cycle";
		return Math.max(0.05f, animations.numericSetting("walking", field, player.isCrouching() ? 1.15f : 1.67f));
	}

	private static float maximumGaitCyclesPerSecond(AbstractClientPlayer player, AnimationLibrary animations) {
		String field = player.isCrouching() ? "crouch_max_cycles_per_second"
			: player.isSprinting() ? "sprint_max_cycles_per_second" : "max_cycles_per_second";
		float fallback = player.isCrouching() ? 0.75f : player.isSprinting() ? 1.5833334f : 1.25f;
		return Math.max(0f, animations.numericSetting("walking", field, fallback));
	}

	private void snapshotCrawlState() {
		previousCrawlForward = crawlForward;
		previousCrawlBackward = crawlBackward;
		previousCrawlLeft = crawlLeft;
		previousCrawlRight = crawlRight;
		previousCrawlSpeed = crawlSpeed;
	}

	/** Seeds the crawl blend without interpolation; a near-zero direction defaults to forward. */
	private void initializeCrawlDirection(Direction direction, float horizontalSpeed) {
		float initialForward = direction.magnitude > 0.05f ? direction.forward : 1f;
		float initialBackward = direction.magnitude > 0.05f ? direction.backward : 0f;
		float initialLeft = direction.magnitude > 0.05f ? direction.left : 0f;
		float initialRight = direction.magnitude > 0.05f ? direction.right : 0f;
		crawlForward = initialForward;
		previousCrawlForward = initialForward;
		crawlBackward = initialBackward;
		previousCrawlBackward = initialBackward;
		crawlLeft = initialLeft;
		previousCrawlLeft = initialLeft;
		crawlRight = initialRight;
		previousCrawlRight = initialRight;
		previousCrawlSpeed = crawlSpeed = Mth.clamp(horizontalSpeed / 0.11f, 0f, 1f);
		crawlPhase = 0f;
		previousCrawlPhase = 0f;
	}

	private static void add(List<WeightedClip> clips, AnimationLibrary.Clip clip, float weight) {
		if (clip != null && weight > 0.0001f) {
			clips.add(new WeightedClip(clip, weight, "ground", "normalized_blend", true));
		}
	}

	/** Per-tick blend factor for an exponential approach at the given rate, with 0.05 s ticks. */
	private static float response(float rate) {
		return 1f - (float) Math.exp(-rate * TICK_SECONDS);
	}

	private static float smoothStep(float edge0, float edge1, float value) {
		if (edge1 <= edge0) {
			return value >= edge1 ? 1f : 0f;
		}
		float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static float wrapUnit(float value) {
		value %= 1f;
		return value < 0f ? value + 1f : value;
	}

	private static float positiveModulo(float value, float divisor) {
		float result = value % divisor;
		return result < 0f ? result + divisor : result;
	}

	/** Interpolates a phase in [0, 1) along the shorter way around the wrap point. */
	private static float lerpWrapped(float previous, float current, float partialTick) {
		float delta = current - previous;
		if (delta < -0.5f) {
			delta += 1f;
		}
		if (delta > 0.5f) {
			delta -= 1f;
		}
		return wrapUnit(previous + delta * partialTick);
	}

	private record ModelPose(float x, float y, float z, float xRotDegrees, float yRotDegrees, float zRotDegrees,
			float xScale, float yScale, float zScale) {
		private static ModelPose capture(ModelPart part) {
			if (part == null) {
				return new ModelPose(0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
			}
			return new ModelPose(part.x, part.y, part.z, (float) Math.toDegrees(part.xRot),
				(float) Math.toDegrees(part.yRot), (float) Math.toDegrees(part.zRot), part.xScale, part.yScale,
				part.zScale);
		}

		private ModelPose subtract(ModelPose other) {
			return new ModelPose(x - other.x, y - other.y, z - other.z, xRotDegrees - other.xRotDegrees,
				yRotDegrees - other.yRotDegrees, zRotDegrees - other.zRotDegrees, xScale - other.xScale,
				yScale - other.yScale, zScale - other.zScale);
		}
	}

	/** Mutable pose accumulator; scale is kept as a delta from 1 so poses can be summed. */
	private static final class Pose {
		private final Vector3f position = new Vector3f();
		private final Vector3f rotation = new Vector3f();
		private final Vector3f scaleDelta = new Vector3f();

		private static Pose identity() {
			return new Pose();
		}

		private static Pose from(AnimationLibrary.Pose pose) {
			Pose result = new Pose();
			result.position.set(pose.position());
			result.rotation.set(pose.rotation());
			result.scaleDelta.set(pose.scale()).sub(1f, 1f, 1f);
			return result;
		}

		private Pose copy() {
			Pose result = new Pose();
			result.position.set(position);
			result.rotation.set(rotation);
			result.scaleDelta.set(scaleDelta);
			return result;
		}

		private void add(Pose pose, float weight) {
			position.add(new Vector3f(pose.position).mul(weight));
			rotation.add(MovementTuning.shortWay(new Vector3f(pose.rotation)).mul(weight));
			scaleDelta.add(new Vector3f(pose.scaleDelta).mul(weight));
		}

		private void multiply(float weight) {
			position.mul(weight);
			MovementTuning.shortWay(rotation).mul(weight);
			scaleDelta.mul(weight);
		}

		private void leanUnder(Pose lean, float weight) {
			position.add(new Vector3f(lean.position).mul(weight));
			Vector3f turn = MovementTuning.shortWay(new Vector3f(lean.rotation));
			if (turn.lengthSquared() > 1e-08f) {
				rotation.set(MovementTuning.leanUnder(rotation, turn, weight));
			}
			scaleDelta.add(new Vector3f(lean.scaleDelta).mul(weight));
		}
	}

	/** Ramps a blend value from the binding's start to its target while the binding is active. */
	private static final class DeclarativeBlendState {
		private ItemAnimationBindings.BlendBinding binding;
		private float previous;
		private float current;
		private boolean active;
		private long cycle;
		private boolean lastCondition = true;
		private float lastModifier = 1f;

		private DeclarativeBlendState(ItemAnimationBindings.BlendBinding binding) {
			this.binding = binding;
			previous = binding.from();
			current = binding.from();
		}

		private void tick(ItemAnimationBindings.BlendBinding requested, boolean active,
				AnimationExpression.Context context) {
			if (!requested.equals(binding)) {
				binding = requested;
				previous = current = requested.from();
			} else {
				previous = current;
			}
			boolean condition = AnimationExpression.bool(requested.conditionExpression(), context,
				requested.condition());
			lastCondition = condition;
			if (active && condition) {
				if (!this.active) {
					cycle += 1L;
				}
				this.active = true;
				if (requested.durationSeconds() <= 0.0001f) {
					current = requested.to();
					return;
				}
				float modifier = Math.max(0f,
					AnimationExpression.number(requested.modifierExpression(), context, requested.modifier()));
				lastModifier = modifier;
				float step = Mth.clamp(TICK_SECONDS / requested.durationSeconds() * modifier, 0f, 1f);
				float range = Math.abs(requested.to() - requested.from());
				float delta = range * step;
				if (current < requested.to()) {
					current = Math.min(requested.to(), current + delta);
				} else if (current > requested.to()) {
					current = Math.max(requested.to(), current - delta);
				}
				return;
			}
			previous = current = requested.from();
			this.active = false;
		}

		private float renderWeight(float partialTick) {
			return Mth.clamp(Mth.lerp(partialTick, previous, current), 0f, 1f);
		}

		private long cycle() {
			return cycle;
		}

		private JsonObject debug(float partialTick) {
			JsonObject value = new JsonObject();
			value.addProperty("from", binding.from());
			value.addProperty("to", binding.to());
			value.addProperty("duration_seconds", binding.durationSeconds());
			value.addProperty("render_weight", renderWeight(partialTick));
			value.addProperty("active", active);
			value.addProperty("cycle", cycle);
			value.addProperty("condition", lastCondition);
			value.addProperty("modifier", lastModifier);
			return value;
		}
	}

    private static final class PlayerExpressionContext implements AnimationExpression.Context {
        private final double limbSpeed;
        private final double horizontalSpeed;
        private final double verticalSpeed;
        private final double headPitch;
        private final double headYaw;
        private final double bodyYaw;
        private final double fluidDepth;
        private final double heightAboveGround;
        private final double airGap;
        private final double itemUseTicks;
        private final double itemCharge;
        private final boolean sneaking;
        private final boolean sprinting;
        private final boolean onGround;
        private final boolean swimming;
        private final boolean climbing;
        private final boolean crawling;
        private final boolean burning;
        private final boolean blocking;
        private final boolean riding;
        private final boolean usingItem;
        private final boolean visualHandLeft;
        private final boolean itemLoaded;
        private final long randomSeed;

        private PlayerExpressionContext(AbstractClientPlayer player, Vec3 velocity, float horizontalSpeed,
                                        ItemStack useStack, HumanoidArm useArm, boolean usingItem, boolean blocking) {
            this.horizontalSpeed = horizontalSpeed;
            this.verticalSpeed = velocity.y;
            this.limbSpeed = Mth.clamp(horizontalSpeed / 0.13F, 0.0F, 1.0F);
            this.headPitch = player.getXRot();
            this.headYaw = player.getYHeadRot();
            this.bodyYaw = player.yBodyRot;
            this.fluidDepth = player.getFluidHeight(FluidTags.WATER);
            // Only the local player gets a real ground probe; others fall back to on-ground state
            float clearance = player instanceof LocalPlayer
                    ? solidLandingDistanceBelow(player, 64.0F)
                    : player.onGround() ? 0.0F : 64.0F;
            this.heightAboveGround = clearance;
            this.airGap = clearance;
            this.itemUseTicks = usingItem ? player.getUseItemRemainingTicks() : 0.0;
            int maxUseTicks = !useStack.isEmpty() ? useStack.getUseDuration(player) : 0;
            this.itemCharge = usingItem && maxUseTicks > 0
                    ? Mth.clamp((double) (maxUseTicks - player.getUseItemRemainingTicks()) / maxUseTicks, 0.0, 1.0)
                    : 0.0;
            this.sneaking = player.isCrouching();
            this.sprinting = player.isSprinting();
            this.onGround = player.onGround();
            this.swimming = player.isSwimming();
            this.climbing = player.onClimbable();
            this.crawling = player.getPose() == net.minecraft.world.entity.Pose.SWIMMING && !player.isSwimming();
            this.burning = player.isOnFire();
            this.blocking = blocking;
            this.riding = player.isPassenger();
            this.usingItem = usingItem;
            this.visualHandLeft = useArm == HumanoidArm.LEFT;
            this.itemLoaded = !useStack.isEmpty()
                    && useStack.getItem() instanceof CrossbowItem
                    && CrossbowItem.isCharged(useStack);
            this.randomSeed = player.getUUID().getMostSignificantBits()
                    ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 21);
        }

        @Override
        public Double number(String name) {
            return switch (name) {
                case "limb_speed" -> limbSpeed;
                case "horizontal_speed" -> horizontalSpeed;
                case "vertical_speed" -> verticalSpeed;
                case "head_pitch" -> headPitch;
                case "head_yaw" -> headYaw;
                case "body_yaw" -> bodyYaw;
                case "fluid_depth" -> fluidDepth;
                case "height_above_ground" -> heightAboveGround;
                case "air_gap" -> airGap;
                case "item_use_ticks" -> itemUseTicks;
                case "item_charge" -> itemCharge;
                default -> null;
            };
        }

        @Override
        public Boolean bool(String name) {
            return switch (name) {
                case "is_sneaking" -> sneaking;
                case "is_sprinting" -> sprinting;
                case "is_on_ground" -> onGround;
                case "is_swimming" -> swimming;
                case "is_climbing" -> climbing;
                case "is_crawling" -> crawling;
                case "is_burning" -> burning;
                case "is_blocking" -> blocking;
                case "is_riding" -> riding;
                case "is_using_item" -> usingItem;
                case "is_visual_hand_left" -> visualHandLeft;
                case "is_item_loaded" -> itemLoaded;
                default -> null;
            };
        }

        @Override
        public long randomSeed() {
            return randomSeed;
        }
    }

    private static final class PoseTransition {
        private final float fadeRate;
        private float activeFadeRate;
        private final Map<String, Pose> snapshot = new HashMap<>();
        private final Map<String, Pose> anchors = new HashMap<>();
        private float previousWeight;
        private float weight;

        private PoseTransition(float fadeRate) {
            this.fadeRate = fadeRate;
            this.activeFadeRate = fadeRate;
        }

        private void capture(Map<String, Pose> renderedPoses) {
            capture(renderedPoses, 1.0F);
        }

        private void captureForRetrigger(Map<String, Pose> renderedPoses) {
            capture(renderedPoses, 1.0F, 12.5F);
        }

        private void capture(Map<String, Pose> renderedPoses, float initialWeight) {
            capture(renderedPoses, initialWeight, fadeRate);
        }

        private void capture(Map<String, Pose> renderedPoses, float initialWeight, float rate) {
            if (renderedPoses.isEmpty()) return;
            activeFadeRate = rate;
            snapshot.clear();
            anchors.clear();
            renderedPoses.forEach((bone, pose) -> snapshot.put(bone, pose.copy()));
            previousWeight = weight = Mth.clamp(initialWeight, 0.0F, 1.0F);
        }

        private void tick() {
            if (weight <= 0.0001F && previousWeight <= 0.0001F) {
                snapshot.clear();
                anchors.clear();
                return;
            }
            previousWeight = weight;
            weight = Math.max(0.0F, weight - TICK_SECONDS * activeFadeRate);
        }

        private Pose apply(String bone, Pose target, float partialTick) {
            Pose previousPose = snapshot.get(bone);
            float renderedWeight = renderWeight(partialTick);
            if (previousPose == null || renderedWeight <= 0.0001F) return target;

            Pose anchor = anchors.computeIfAbsent(bone, ignored -> target.copy());
            target.position.add(new Vector3f(previousPose.position).sub(anchor.position).mul(renderedWeight));
            target.rotation.set(ClipSequencePlayer.applyRotationOffset(
                    target.rotation,
                    anchor.rotation,
                    previousPose.rotation,
                    renderedWeight
            ));
            target.scaleDelta.add(new Vector3f(previousPose.scaleDelta).sub(anchor.scaleDelta).mul(renderedWeight));
            return target;
        }

        private float renderWeight(float partialTick) {
            return OneShotLayer.smootherStep(Mth.lerp(partialTick, previousWeight, weight));
        }

        private void cancel() {
            snapshot.clear();
            anchors.clear();
            weight = 0.0F;
            previousWeight = 0.0F;
        }
    }

    private static final class HoldLayer implements ExpressionTimeline {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private AnimationLibrary.Clip clip;
        private List<AnimationLibrary.ResolvedOverlay> overlays = List.of();
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float originalTime;
        private long activationCycle;
        private TimerControl timerControl = TimerControl.DEFAULT;

        private HoldLayer(float blendInRate, float blendOutRate) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
        }

        private void tick(boolean condition, AnimationLibrary.Clip requestedClip) {
            tick(condition, requestedClip, List.of());
        }

        private void tick(boolean condition, AnimationLibrary.Clip requestedClip,
                          List<AnimationLibrary.ResolvedOverlay> requestedOverlays) {
            previousBlend = blend;
            previousTime = time;

            if (condition && requestedClip != null && (clip != requestedClip || !overlays.equals(requestedOverlays))) {
                poses.start(requestedClip, 0.0F, 1.0F, false, 1.0F / blendInRate, requestedOverlays);
                clip = requestedClip;
                overlays = List.copyOf(requestedOverlays);
                originalTime = 0.0F;
                time = 0.0F;
                previousTime = 0.0F;
                activationCycle++;
            }

            if (condition && clip != null) {
                blend = Math.min(1.0F, blend + TICK_SECONDS * blendInRate);
            } else {
                blend = Math.max(0.0F, blend - TICK_SECONDS * blendOutRate);
            }
            if (clip != null) {
                originalTime = Math.min(clip.length(), originalTime + TICK_SECONDS);
                if (timerControl.condition()) {
                    time = Math.min(clip.length(), time + TICK_SECONDS * timerControl.modifier());
                }
            }
            poses.tick(TICK_SECONDS, previousTime, time,
                    timerControl.condition() ? timerControl.modifier() : 0.0F);
            if (blend <= 0.0001F && previousBlend <= 0.0001F) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(poses.sample(bone, partialTick), renderWeight(partialTick));
        }

        private float renderWeight(float partialTick) {
            return OneShotLayer.smootherStep(Mth.lerp(partialTick, previousBlend, blend));
        }

        private float renderTime(float partialTick) {
            return Mth.lerp(partialTick, previousTime, time);
        }

        private boolean isActive() {
            return clip != null;
        }

        private void setTimerControl(TimerControl timerControl) {
            this.timerControl = timerControl == null ? TimerControl.DEFAULT : timerControl;
        }

        private boolean finished() {
            return clip != null && time >= clip.length();
        }

        @Override
        public String expressionScope(String fallback) {
            return clip == null ? fallback : clip.name();
        }

        @Override
        public long expressionCycle() {
            return activationCycle;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            overlays = List.of();
            blend = 0.0F;
            previousBlend = 0.0F;
            originalTime = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            timerControl = TimerControl.DEFAULT;
        }
    }

    private static final class ClimbLayer {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private AnimationLibrary.Clip clip;
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private boolean reverse;
        private boolean paused;
        private float playback;
        private ClimbDirection direction = ClimbDirection.STILL;

        private ClimbLayer(float blendInRate, float blendOutRate) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
        }

        private void tick(boolean attached, ClimbDirection requestedDirection, float verticalMultiplier,
                          AnimationLibrary.Clip sharedClip, AnimationLibrary.Clip upClip,
                          AnimationLibrary.Clip downClip) {
            previousBlend = blend;
            previousTime = time;

            if (attached) {
                boolean velocityDriven = sharedClip != null && Float.isFinite(verticalMultiplier);
                paused = requestedDirection == ClimbDirection.STILL
                        || velocityDriven && Math.abs(verticalMultiplier) <= 0.003F;
                Choice choice = choose(requestedDirection, sharedClip, upClip, downClip);
                if (choice != null) {
                    if (clip != choice.clip) {
                        float normalizedTime = clip == null
                                ? 0.0F
                                : positiveModulo(time, Math.max(0.0001F, clip.length()))
                                / Math.max(0.0001F, clip.length());
                        clip = choice.clip;
                        time = normalizedTime * clip.length();
                        previousTime = time;
                        poses.start(clip, time, playback, true, 1.0F / blendInRate);
                    }

                    if (velocityDriven && !paused) {
                        reverse = verticalMultiplier < 0.0F;
                        direction = reverse ? ClimbDirection.DOWN : ClimbDirection.UP;
                    } else if (requestedDirection != ClimbDirection.STILL) {
                        reverse = choice.reverse;
                        direction = requestedDirection;
                    } else if (clip != null && direction == ClimbDirection.STILL) {
                        reverse = choice.reverse;
                    }
                }
                blend = clip == null ? 0.0F : Math.min(1.0F, blend + TICK_SECONDS * blendInRate);
                playback = paused
                        ? 0.0F
                        : velocityDriven
                        ? verticalMultiplier
                        : reverse ? -1.0F : 1.0F;
            } else {
                blend = Math.max(0.0F, blend - TICK_SECONDS * blendOutRate);
            }

            if (clip != null) time += playback * TICK_SECONDS;
            poses.tick(TICK_SECONDS, previousTime, time, playback);
            if (blend <= 0.0001F && previousBlend <= 0.0001F && !attached) cancel();
        }

        private Choice choose(ClimbDirection requestedDirection, AnimationLibrary.Clip sharedClip,
                              AnimationLibrary.Clip upClip, AnimationLibrary.Clip downClip) {
            if (sharedClip != null) return new Choice(sharedClip, false);
            if (requestedDirection == ClimbDirection.STILL) {
                if (clip != null) return new Choice(clip, reverse);
                if (upClip != null) return new Choice(upClip, false);
                if (sharedClip != null) return new Choice(sharedClip, false);
                return downClip == null ? null : new Choice(downClip, false);
            }
            if (requestedDirection == ClimbDirection.UP) {
                if (upClip != null) return new Choice(upClip, false);
                if (sharedClip != null) return new Choice(sharedClip, false);
                return downClip == null ? null : new Choice(downClip, true);
            }
            if (downClip != null) return new Choice(downClip, false);
            if (sharedClip != null) return new Choice(sharedClip, true);
            return upClip == null ? null : new Choice(upClip, true);
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(poses.sample(bone, partialTick), renderWeight(partialTick));
        }

        private float renderWeight(float partialTick) {
            return OneShotLayer.smootherStep(Mth.lerp(partialTick, previousBlend, blend));
        }

        private float renderTime(float partialTick) {
            return Mth.lerp(partialTick, previousTime, time);
        }

        private String stateName() {
            if (clip == null) return "inactive";
            if (paused) return "climbing_paused";
            return direction == ClimbDirection.UP
                    ? "climbing_up"
                    : "climbing_down";
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            reverse = false;
            paused = false;
            playback = 0.0F;
            direction = ClimbDirection.STILL;
        }

        private record Choice(AnimationLibrary.Clip clip, boolean reverse) {
        }
    }

    private static final class SwimLayer {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private AnimationLibrary.Clip clip;
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float playback;
        private String stateName = "inactive";
        private float entryRate = Float.NaN;

        private SwimLayer(float blendInRate, float blendOutRate) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
        }

        private void easeNextEntry(float rate) {
            entryRate = rate;
        }

        private void tick(boolean active, Vec3 velocity, boolean submerged, SwimIntent intent,
                          AnimationLibrary.Clip surface, AnimationLibrary.Clip underwater,
                          AnimationLibrary.Clip vertical, float timerScale, float sprintPlaybackMultiplier) {
            previousBlend = blend;
            previousTime = time;
            float horizontalSpeed = (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            boolean verticalMovement = intent != null && intent.vertical() != 0.0F && vertical != null;
            AnimationLibrary.Clip requested = verticalMovement
                    ? vertical
                    : submerged && underwater != null
                    ? underwater
                    : surface;
            if (requested == null) requested = underwater;
            if (requested == null) requested = vertical;
            float movementInput = intent == null ? 0.0F : intent.movement();
            boolean deliberatelyMoving = verticalMovement
                    || movementInput > 0.01F
                    || horizontalSpeed > 0.015F;
            float requestedPlayback = verticalMovement
                    ? Mth.clamp(Math.max(Math.abs((float) velocity.y) / 0.08F, 0.75F), 0.75F, 2.0F)
                    : deliberatelyMoving
                    ? Mth.clamp(Math.max(horizontalSpeed / 0.10F, movementInput * 0.65F), 0.45F, 2.0F)
                    : 0.0F;
            if (!verticalMovement && intent != null && intent.forward() < -0.01F) {
                requestedPlayback = -requestedPlayback;
            }
            if (intent != null && intent.sprinting() && !verticalMovement) {
                requestedPlayback *= Math.max(1.0F, sprintPlaybackMultiplier);
            }
            requestedPlayback *= Math.max(0.0F, timerScale);
            stateName = active && requested != null
                    ? (verticalMovement
                    ? (intent.vertical() > 0.0F ? "vertical_up" : "vertical_down")
                    : submerged
                    ? (requestedPlayback < 0.0F
                    ? "underwater_backward"
                    : intent != null && intent.sprinting() ? "underwater_sprint" : "underwater")
                    : (requestedPlayback < 0.0F ? "surface_backward" : "surface"))
                    : "inactive";

            if (active && requested != null && requested != clip) {
                float normalized = clip == null
                        ? 0.0F
                        : positiveModulo(time, Math.max(0.0001F, clip.length())) / Math.max(0.0001F, clip.length());
                clip = requested;
                time = previousTime = normalized * Math.max(0.0001F, clip.length());
                poses.start(clip, time, playback, true, 0.2F);
            }

            playback = Mth.lerp(0.35F, playback, requestedPlayback);
            float inRate = Float.isNaN(entryRate) ? blendInRate : entryRate;
            blend = active && clip != null
                    ? Math.min(1.0F, blend + TICK_SECONDS * inRate)
                    : Math.max(0.0F, blend - TICK_SECONDS * blendOutRate);
            if (!active || blend >= 1.0F) entryRate = Float.NaN;
            if (clip != null) time += TICK_SECONDS * playback;
            poses.tick(TICK_SECONDS, previousTime, time, playback);
            if (blend <= 0.0001F && previousBlend <= 0.0001F && !active) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(
                    poses.sample(bone, partialTick),
                    OneShotLayer.smootherStep(Mth.lerp(partialTick, previousBlend, blend))
            );
        }

        private String stateName() {
            return stateName;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            playback = 0.0F;
            stateName = "inactive";
            entryRate = Float.NaN;
        }
    }

    private interface ExpressionTimeline {
        String expressionScope(String fallback);

        long expressionCycle();
    }

    private static final class LoopLayer implements ExpressionTimeline {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private float blendInRate;
        private final float blendOutRate;
        private final float playbackRate;
        private final boolean finishCycleOnRelease;
        private AnimationLibrary.Clip clip;
        private List<AnimationLibrary.ResolvedOverlay> overlays = List.of();
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float originalTime;
        private float committedEndTime;
        private float playbackMultiplier = 1.0F;
        private TimerControl timerControl = TimerControl.DEFAULT;

        private LoopLayer(float blendInRate, float blendOutRate, float playbackRate) {
            this(blendInRate, blendOutRate, playbackRate, true);
        }

        private LoopLayer(
                float blendInRate,
                float blendOutRate,
                float playbackRate,
                boolean finishCycleOnRelease
        ) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
            this.playbackRate = playbackRate;
            this.finishCycleOnRelease = finishCycleOnRelease;
        }

        private void tick(boolean condition, AnimationLibrary.Clip requestedClip) {
            tick(condition, requestedClip, 1.0F);
        }

        private void setBlendInResponse(float response) {
            blendInRate = response;
        }

        private void tick(
                boolean condition,
                AnimationLibrary.Clip requestedClip,
                float requestedPlaybackMultiplier
        ) {
            tick(condition, requestedClip, requestedPlaybackMultiplier, List.of());
        }

        private void tick(
                boolean condition,
                AnimationLibrary.Clip requestedClip,
                float requestedPlaybackMultiplier,
                List<AnimationLibrary.ResolvedOverlay> requestedOverlays
        ) {
            previousBlend = blend;
            previousTime = time;
            playbackMultiplier = 1.0F;
            if (condition
                    && requestedClip != null
                    && (clip != requestedClip || !overlays.equals(requestedOverlays))) {
                float phase =
                        clip == null
                                ? 0.0F
                                : positiveModulo(time, Math.max(0.0001F, clip.length()))
                                        / Math.max(0.0001F, clip.length());
                clip = requestedClip;
                overlays = List.copyOf(requestedOverlays);
                previousTime = time = phase * clip.length();
                poses.start(
                        clip,
                        time,
                        playbackRate * playbackMultiplier,
                        clip.loop(),
                        1.0F / blendInRate,
                        overlays);
                originalTime = 0.0F;
                committedEndTime = Math.max(0.0001F, clip.length());
            }
            if (condition && clip != null) {
                float length = Math.max(0.0001F, clip.length());
                float nextBoundary = ((float) Math.floor(time / length) + 1.0F) * length;
                committedEndTime = Math.max(committedEndTime, nextBoundary);
            }
            boolean completingCommittedCycle = clip != null && time + 0.0001F < committedEndTime;
            boolean active =
                    clip != null
                            && (condition || finishCycleOnRelease && completingCommittedCycle);
            blend =
                    active
                            ? Math.min(1.0F, blend + TICK_SECONDS * blendInRate)
                            : Math.max(0.0F, blend - TICK_SECONDS * blendOutRate);
            if (clip != null) {
                float originalDelta = TICK_SECONDS * playbackRate * playbackMultiplier;
                originalTime += originalDelta;
                if (timerControl.condition()) time += originalDelta * timerControl.modifier();
            }
            poses.tick(
                    TICK_SECONDS,
                    previousTime,
                    time,
                    playbackRate
                            * playbackMultiplier
                            * (timerControl.condition() ? timerControl.modifier() : 0.0F));
            if (blend <= 0.0001F && previousBlend <= 0.0001F && !active) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(poses.sample(bone, partialTick), renderWeight(partialTick));
        }

        private float renderWeight(float partialTick) {
            return OneShotLayer.smootherStep(Mth.lerp(partialTick, previousBlend, blend));
        }

        private float renderTime(float partialTick) {
            return Mth.lerp(partialTick, previousTime, time);
        }

        private boolean completedCycles(float cycles) {
            return clip != null
                    && time + 0.0001F >= Math.max(0.0001F, clip.length()) * Math.max(0.0F, cycles);
        }

        private boolean isActive() {
            return clip != null;
        }

        private void setTimerControl(TimerControl timerControl) {
            this.timerControl = timerControl == null ? TimerControl.DEFAULT : timerControl;
        }

        private boolean hasTrack(String bone) {
            return clip != null
                    && bone != null
                    && clip.bones().containsKey(bone.toLowerCase(Locale.ROOT));
        }
        private boolean retriggerReady(float progress) {
            if (clip == null) return true;
            float length = Math.max(0.0001F, clip.length());
            float cycleTime = time % length;
            if (cycleTime < 0.0F) cycleTime += length;
            return cycleTime >= length * Mth.clamp(progress, 0.0F, 1.0F);
        }

        @Override
        public String expressionScope(String fallback) {
            return clip == null ? fallback : clip.name();
        }

        @Override
        public long expressionCycle() {
            if (clip == null) return 0L;
            return Math.max(0L, (long) Math.floor(originalTime / Math.max(0.0001F, clip.length())));
        }

        private void retriggerImmediate(AnimationLibrary.Clip requestedClip, float speed) {
            if (requestedClip == null) return;
            poses.start(
                    requestedClip,
                    0.0F,
                    playbackRate * 1.0F,
                    requestedClip.loop(),
                    0.08F);
            clip = requestedClip;
            blend = 1.0F;
            previousBlend = 1.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            committedEndTime = Math.max(0.0001F, clip.length());
            playbackMultiplier = 1.0F;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            committedEndTime = 0.0F;
            overlays = List.of();
            playbackMultiplier = 1.0F;
            timerControl = TimerControl.DEFAULT;
        }
    }

    /** Runs an accepted move for its complete content duration at a fixed authored blend speed. */
    private static final class OneShotLayer implements ExpressionTimeline {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private final float playbackDurationSeconds;
        private final float outroSeconds;
        private AnimationLibrary.Clip clip;
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float originalTime;
        private long activationCycle;
        private float playbackMultiplier = 1.0F;
        private float holdTime = Float.POSITIVE_INFINITY;
        private TimerControl timerControl = TimerControl.DEFAULT;

        private OneShotLayer(
                float blendInRate,
                float blendOutRate,
                float playbackDurationSeconds,
                float outroSeconds
        ) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
            this.playbackDurationSeconds = playbackDurationSeconds;
            this.outroSeconds = Math.max(0.0F, outroSeconds);
        }

        private void start(AnimationLibrary.Clip clip) {
            start(clip, 1.0F);
        }

        /** Clears previous poses and starts the clip at full blend. */
        private void startWithPoseHandoff(AnimationLibrary.Clip clip) {
            poses.clear();
            start(clip);
            if (clip != null) {
                blend = 1.0F;
                previousBlend = 1.0F;
            }
        }

        private void start(AnimationLibrary.Clip clip, float requestedPlaybackMultiplier) {
            if (clip == null) return;
            poses.start(
                    clip,
                    0.0F,
                    playbackDurationSeconds > 0.0F
                            ? clip.length() / playbackDurationSeconds
                            : 1.0F,
                    false,
                    1.0F / blendInRate);
            if (this.clip == clip && finished()) {
                previousBlend = blend;
                time = 0.0F;
                previousTime = 0.0F;
                originalTime = 0.0F;
                playbackMultiplier = sanitizePlaybackMultiplier(requestedPlaybackMultiplier);
                activationCycle++;
                return;
            }
            this.clip = clip;
            previousBlend = blend;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            playbackMultiplier = sanitizePlaybackMultiplier(requestedPlaybackMultiplier);
            activationCycle++;
        }

        private boolean matches(AnimationLibrary.Clip requested) {
            return clip != null && clip == requested;
        }

        private void setTimerControl(TimerControl timerControl) {
            this.timerControl = timerControl == null ? TimerControl.DEFAULT : timerControl;
        }

        private void retriggerImmediate(AnimationLibrary.Clip requestedClip, float speed) {
            if (requestedClip == null) return;
            poses.start(
                    requestedClip,
                    0.0F,
                    playbackDurationSeconds > 0.0F
                            ? requestedClip.length() / playbackDurationSeconds
                            : 1.0F,
                    false,
                    0.08F);
            clip = requestedClip;
            blend = 1.0F;
            previousBlend = 1.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            playbackMultiplier = 1.0F;
            activationCycle++;
        }

        private void tick(boolean condition) {
            tick(condition, blendInRate, blendOutRate);
        }

        private void tick(boolean condition, float entryRate, float exitRate) {
            previousBlend = blend;
            previousTime = time;
            playbackMultiplier = 1.0F;
            if (condition) {
                blend = Math.min(1.0F, blend + TICK_SECONDS * entryRate);
            } else {
                blend = Math.max(0.0F, blend - TICK_SECONDS * exitRate);
            }
            if (clip != null) {
                float playbackRate =
                        playbackDurationSeconds > 0.0F
                                ? clip.length() / playbackDurationSeconds
                                : 1.0F;
                float originalDelta = TICK_SECONDS * playbackRate * playbackMultiplier;
                originalTime = Math.min(clip.length(), originalTime + originalDelta);
                if (timerControl.condition()) {
                    float end = Math.min(clip.length(), Math.max(holdTime, previousTime));
                    time = Math.min(end, time + originalDelta * timerControl.modifier());
                }
            }
            float rate =
                    clip != null && playbackDurationSeconds > 0.0F
                            ? clip.length() / playbackDurationSeconds
                            : 1.0F;
            poses.tick(
                    TICK_SECONDS,
                    previousTime,
                    time,
                    rate
                            * playbackMultiplier
                            * (timerControl.condition() ? timerControl.modifier() : 0.0F));
            if (blend <= 0.0001F && previousBlend <= 0.0001F) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(poses.sample(bone, partialTick), renderWeight(partialTick));
        }

        private float renderBlend(float partialTick) {
            return smootherStep(Mth.lerp(partialTick, previousBlend, blend));
        }

        private float renderWeight(float partialTick) {
            float weight = renderBlend(partialTick);
            if (clip == null || clip.loop() || outroSeconds <= 0.0F) return weight;
            float remaining = clip.length() - renderTime(partialTick);
            return weight * smootherStep(Mth.clamp(remaining / outroSeconds, 0.0F, 1.0F));
        }

        private float renderTime(float partialTick) {
            return Mth.lerp(partialTick, previousTime, time);
        }

        private float animationTimer(float partialTick) {
            return renderTime(partialTick);
        }

        private float originalAnimationTimer() {
            return originalTime;
        }

        private boolean hasClip() {
            return clip != null;
        }

        private boolean hasTrack(String bone) {
            return clip != null
                    && bone != null
                    && clip.bones().containsKey(bone.toLowerCase(Locale.ROOT));
        }

        private boolean finished() {
            return clip == null || time >= clip.length();
        }

        private boolean isPlaying() {
            return clip != null && !finished();
        }

        private boolean retriggerReady(float progress) {
            return clip == null || time >= clip.length() * Mth.clamp(progress, 0.0F, 1.0F);
        }

        @Override
        public String expressionScope(String fallback) {
            return clip == null ? fallback : clip.name();
        }

        @Override
        public long expressionCycle() {
            return activationCycle;
        }

        private void holdAt(float seconds) {
            holdTime = Float.isNaN(seconds) ? Float.POSITIVE_INFINITY : seconds;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            playbackMultiplier = 1.0F;
            holdTime = Float.POSITIVE_INFINITY;
            timerControl = TimerControl.DEFAULT;
        }

        private static float sanitizePlaybackMultiplier(float value) {
            return 1.0F;
        }

        private static float smootherStep(float value) {
            float t = Mth.clamp(value, 0.0F, 1.0F);
            return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
        }
    }
}
