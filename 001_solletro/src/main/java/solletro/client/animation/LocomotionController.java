package solletro.client.animation;

import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/*
 * State and tuning values for character locomotion animation, along with the
 * water-entry and fall variants and the attack-combo sequencer.
 */
public final class LocomotionController {

    private enum WaterEntryVariant {
        NONE, DIVE, CANNONBALL, BELLY_FLOP
    }

    private enum FallVariant {
        NONE, NORMAL, FREE_FALL, EFFECT
    }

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
    private final HoldLayer elytraRotate = new HoldLayer(8.0F, 6.0F);
    private final HoldLayer elytraHoldFirework = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer elytraUseFirework =
            new OneShotLayer(8.0F, 6.0F, 0.0F, ACTION_OUTRO_SECONDS);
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
}
