package solletro.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.map.MapViewState;

public final class LocomotionController {
    private final MotionSignals signals = new MotionSignals();
    private final MotionEventRecorder motionEvents = new MotionEventRecorder(signals);
    private final TurnLeanController turnLean = new TurnLeanController();
    private final DirectionChangeController directionChange = new DirectionChangeController();
    private boolean turnCompatible;
    private boolean turnStationary;
    private boolean turnAction;
    private boolean turnUpperAllowed = true;
    private TurnInPlaceController.Settings turnSettings = new TurnInPlaceController.Settings(false, 45.0F, 2.0F, 0.12F,
            TurnInPlaceController.Mode.STEPS, 45.0F, 75.0F, null, null, null);
    private float motion;
    private float forward;
    private float backward;
    private float left;
    private float right;
    private float sprint;
    private float walkStrength;
    private float gaitAmplitude = 1.0F;
    private float blockingStrideScale = 1.0F;
    private boolean landingAdditive;
    private boolean earlyJumpLanding;
    private float landingAmplitude = 1.0F;
    private float fallingBlendInResponse = 1.2F;
    private float landingLocomotion;
    private float previousRunStopLocomotion;
    private float runStopLocomotion;
    private float previousPhase;
    private float phase;
    private float previousIdlePhase;
    private float idlePhase;
    private float strideDistance;
    private float previousFlyIdlePhase;
    private float flyIdlePhase;
    private float previousCrawlPhase;
    private float crawlPhase;
    private float crawlForward;
    private float crawlBackward;
    private float crawlLeft;
    private float crawlRight;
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
    private boolean rareRunActive;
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
    private boolean spearUsingState;
    private int spearChargeTicks;
    private boolean spearChargeLeft;
    private boolean tridentUsingState;
    private int tridentChargeTicks;
    private boolean tridentChargeLeft;
    private boolean heldItemPoseMirrored;
    private boolean heldItemPoseLeft;
    private ItemStack heldItemPoseStack = ItemStack.EMPTY;
    private Item timedPoseItem;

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
                    alignmentPhase + 0.05F / length);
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
        boolean current = player.onGround();
        signals.grounded = current;
        boolean stepOff = initialized && previousGrounded && !current;
        boolean landed = initialized && !previousGrounded && current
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
        if (!current) {
            airborneFallDistance = Math.max(airborneFallDistance,
                    player.fallDistance);
            airbornePeakDownSpeed = Math.max(airbornePeakDownSpeed,
                    (float) Math.max(0.0D, -motion.y));
        }
        if (previousUnderwater || underwater || inLava) {
            fluidExitAirborneLock = true;
        } else if (current) {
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
                nearbyShallowSurface, current, startsSubmersed, player.getEyeY());
        shallowWaterLatched = shallow.active();
        latchedWaterSurfaceY = shallow.surfaceY();
        boolean shallowWater = shallowWaterLatched;
        SwimIntent swimInput = swimIntent(player, motion);
        boolean swimClips = animations.action("swimming_surface") != null
                || animations.action("swimming_underwater") != null
                || animations.action("swimming_vertical") != null;
        boolean airborneState = !fallFlying && !creativeFlying
                && !climbing && !crawling && !current;
        boolean fallingEligible = airborneState
                && motion.y < -0.05F;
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
        float lavaClipDistance = Math.max(0.5F,
                animations.numericSetting("lava_dive", "trigger_distance", 3.0F));
        lavaEntryProbeDetected = entryProbeEligible
                && Float.isFinite(projectedLavaDrop)
                && lavaEntryProjectedDistance >= lavaClipDistance;
        float projectedWaterDrop = entryProbeEligible && !lavaEntryProbeDetected
                ? waterLandingDistanceDirectlyBelow(player)
                : Float.POSITIVE_INFINITY;
        waterEntryProjectedDistance = Float.isFinite(projectedWaterDrop)
                ? Math.max(0.0F, player.fallDistance) + projectedWaterDrop
                : 0.0F;
        float waterClipDistance = Math.max(6.0F,
                animations.numericSetting("water_dive", "trigger_distance", 6.0F));
        waterEntryProbeDetected = entryProbeEligible && !lavaEntryProbeDetected
                && Float.isFinite(projectedWaterDrop)
                && WaterLocomotionRules.highWaterEntry(
                        projectedWaterDrop, waterClipDistance);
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
            waterDiveAirSeconds += 0.05F;
        }
        float waterTransitionTime = MovementTuning.fadeRate(animations.numericSetting(
                "water_dive", "entry_blend_seconds", 0.45F), 0.45F);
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
        resumeWaterEntry(underwater, shallowWater, current, speed, swimInput, swimClips);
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
        } else if (lavaDiving && current && !inLava) {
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
        } else if (surfaceSwimmingLatched && (current || shallowWater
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
                        "water_dive", "swim_blend_seconds", 0.6F), 0.6F);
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
                "falling", "blend_in_response", 1.2F);
        if (!Float.isFinite(fallingBlendInResponse)) {
            fallingBlendInResponse = 1.2F;
        }
        fallingBlendInResponse = Math.max(0.05F, fallingBlendInResponse);
        fallingLayer.setBlendInResponse(fallingBlendInResponse);
        fallEffectLayer.setBlendInResponse(fallingBlendInResponse);
        float fallClip = Math.max(5.0F, animations.numericSetting(
                "falling", "trigger_distance", 5.0F));
        projectedLandingDistance = airborneState && motion.y < 0.0D
                ? solidLandingDistanceBelow(player, 64.0F) : 0.0F;
        float clipEvaluatedFallDistance = Math.max(
                player.fallDistance, projectedLandingDistance);
        boolean wasFalling = falling;
        boolean fallingNow = fallingEligible && !swimmable && !diving && !waterDiveContact
                && !waterDiveLooping && !lavaDiving && !lavaDiveContact && !diveLanding
                && clipEvaluatedFallDistance > fallClip;
        FallVariant requestedFallVariant = fallingNow
                ? selectFallVariant(animations, clipEvaluatedFallDistance, (float) Math.max(0.0D, -motion.y))
                : FallVariant.NONE;
        if (fallingNow) {
            signals.fallDistance = clipEvaluatedFallDistance;
            signals.fallWeight = MotionSignals.fallWeight(clipEvaluatedFallDistance,
                    (float) Math.max(0.0D, -motion.y),
                    Math.max(0.5F, animations.numericSetting("falling", "free_fall_distance", 7.0F)),
                    Math.max(0.05F, animations.numericSetting("falling", "free_fall_velocity", 0.72F)),
                    Math.max(0.5F, animations.numericSetting("falling", "effect_distance", 13.0F)),
                    Math.max(0.05F, animations.numericSetting("falling", "effect_velocity", 1.05F)));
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
        if (diving && current && !underwater) {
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
        boolean diveLocomotionResumed = resumeGroundAfterDive(current, underwater,
                speed > 0.0125F || locomotionDirection.magnitude > 0.05F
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
                && (speed > 0.0125F || direction.magnitude > 0.05F);
        boolean crawlingVisual = crawling && (speed > 0.0125F
                || locomotionDirection.magnitude > 0.05F);
        signals.moving = movingVisual;
        signals.walkForward = direction.forward - direction.backward;
        signals.walkLeft = direction.left - direction.right;
        if (!initialized) {
            initialized = true;
            previousGrounded = current;
        }
        snapshotGroundState();
        snapshotCrawlState();
        float moveAlpha = response(9.0F);
        float headAlpha = response(8.0F);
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
        landingLocomotion = Mth.lerp(response(5.0F), landingLocomotion,
                locomotionRequested ? 1.0F : 0.0F);
        runStopLocomotion = Mth.lerp(response(8.0F), runStopLocomotion,
                runStop.hasClip() && locomotionRequested ? 1.0F : 0.0F);
        forward = Mth.lerp(headAlpha, forward, direction.forward);
        backward = Mth.lerp(headAlpha, backward, direction.backward);
        left = Mth.lerp(headAlpha, left, direction.left);
        right = Mth.lerp(headAlpha, right, direction.right);
        if (crawling && locomotionDirection.magnitude > 0.05F) {
            crawlForward = Mth.lerp(headAlpha, crawlForward,
                    locomotionDirection.forward);
            crawlBackward = Mth.lerp(headAlpha, crawlBackward,
                    locomotionDirection.backward);
            crawlLeft = Mth.lerp(headAlpha, crawlLeft,
                    locomotionDirection.left);
            crawlRight = Mth.lerp(headAlpha, crawlRight,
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
        float flightBlendRate = response(5.5F);
        float fastFlightPitch = fastCreativeFlying ? 35.0F : 18.0F;
        float targetFlightPitch = creativeFlying
                ? flightDirection.forward * fastFlightPitch
                        - flightDirection.backward * 14.0F
                : 0.0F;
        float targetFlightRoll = creativeFlying
                ? flightDirection.left * 16.0F
                        - flightDirection.right * 16.0F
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
        elytraHighSpeed = Mth.lerp(response(4.5F),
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
                    "elytra", "bank_degrees", 30.0F));
            float gain = Math.max(0.0F, animations.numericSetting(
                    "elytra", "bank_sensitivity", 5.0F));
            float response = Math.max(0.1F, animations.numericSetting(
                    "elytra", "bank_response", 5.0F));
            float targetBank = Mth.clamp(
                    -delta * gain, -maxBank, maxBank);
            elytraBank = Mth.lerp(response(response),
                    elytraBank, targetBank);
        } else {
            elytraYawInitialized = false;
            elytraBank = Mth.lerp(response(5.0F),
                    elytraBank, 0.0F);
        }
        signals.elytraSpeed = elytraHighSpeed;
        signals.elytraBank = elytraBank;
        previousSwimPitch = swimPitch;
        float dive = Math.max(0.0F, animations.numericSetting(
                "swimming", "vertical_tilt_degrees", 30.8F));
        float targetSwimPitch = swimming && swimInput.vertical() != 0.0F
                ? swimInput.vertical() > 0.0F ? -dive : dive : 0.0F;
        swimPitch = Mth.lerp(response(5.0F), swimPitch, targetSwimPitch);
        previousPhase = phase;
        previousIdlePhase = idlePhase;
        previousFlyIdlePhase = flyIdlePhase;
        previousCrawlPhase = crawlPhase;
        strideDistance = 0.0F;
        AnimationLibrary.Clip poseIdle = poseIdleForCurrentState(animations);
        float idleLength = poseIdle == null ? 1.0F : poseIdle.length();
        idlePhase = wrapUnit(idlePhase + 0.05F / Math.max(0.0001F, idleLength));
        if (!fallFlying) {
            if (creativeFlying) {
                AnimationLibrary.Clip flyIdle = poseIdleForCurrentState(animations);
                float flyIdleLength = flyIdle == null ? 1.0F : flyIdle.length();
                flyIdlePhase = wrapUnit(flyIdlePhase
                        + 0.05F / Math.max(0.0001F, flyIdleLength));
            } else if (crawling) {
                if (crawlingVisual) {
                    float cycles = Mth.clamp(speed * 10.0F, 0.35F, 1.45F);
                    crawlPhase = wrapUnit(crawlPhase + 0.05F * cycles);
                }
            } else if (!climbing) {
                strideDistance = groundStrideDistance(player, animations);
                float strideLength = strideLengthFor(player, animations);
                if (strideDistance > 0.0F) {
                    float rawStrideCycles = strideDistance / strideLength;
                    float maximumGaitCycles = maximumGaitCyclesPerSecond(player, animations) * 0.05F;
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
            float minimumClip = animations.numericSetting(
                    usingStack, "trident", "minimum_charge_ticks", 10.0F);
            if (tridentChargeTicks >= Math.max(0, Math.round(minimumClip))) {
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
        boolean communityTimerOwnsMain = itemSequence.ownsMain(animations, player);
        boolean communityTimerOwnsUse = pendingUseItem
                && !ItemSequenceController.behavior(animations, pendingUseStack).isBlank();
        boolean communityTimersAllowed = !externalAttack && !fallFlying && !creativeFlying
                && !climbing && !crawling && !surfaceOwned
                && !lavaDiving && !diving && !diveLanding && !waterDiveContact
                && !waterDiveLooping && !consuming && !useShield && localEmoteId == null
                && !greeting.hasClip();
        boolean hadFallingReplacement = itemSequence.replacesFalling();
        itemSequence.setHandsOnlyUse(restrictedUseActive && !externalAttack
                && localEmoteId == null && !greeting.hasClip());
        itemSequence.tick(player, animations, communityTimersAllowed, primaryRequest,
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
        if (communityTimerOwnsMain) {
            consumePrimaryAction();
            firstAttackQueued = false;
            primaryRequest = false;
            punch.cancel();
            toolSwing.cancel();
            swordAttack.cancel();
            mining.cancel();
        }
        if (communityTimerOwnsUse) {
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
        boolean miningTarget = !communityTimerOwnsMain && !swordMelee;
        boolean pendingMiningClick = firstAttackQueued && pendingPrimaryBlockTarget && miningTarget;
        boolean emptyHandMining = !communityTimerOwnsMain && !fallFlying && !creativeFlying && !crawling
                && !falling && !miningTool && !swordMelee && isHoldingAttackOnBlock(player);
        boolean manualMining = !externalAttack && !communityTimerOwnsMain && !useShield && !fallFlying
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
            boolean movingJump = speed > 0.0125F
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
            float rareChance = Mth.clamp(animations.numericSetting("run", "chance", 0.125F), 0.0F, 1.0F);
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
                : locomotionDirection.magnitude > 0.05F || speed > 0.0125F;
        boolean sprintHeld = localPlayer && client.screen == null
                && client.options.keySprint.isDown();
        if (rawSprinting && current && stickInput && !creativeFlying
                && !climbing && !crawling && !falling && !surfaceOwned && !lavaDiving) {
            sprintElapsed += 0.05F;
        }
        float runStopMinimum = Math.max(0.01F,
                animations.numericSetting("run_stop", "minimum_speed", 0.08F));
        if (!rawSprinting && !previousRawSprinting || sprintHeld && !previousSprintKeyDown) {
            sprintStopConsumed = false;
            if (!rawSprinting) {
                sprintRunLatched = false;
            }
        }
        if (!current || creativeFlying || climbing || crawling || falling || surfaceOwned || lavaDiving) {
            sprintRunLatched = false;
        }
        boolean hadRunLatch = sprintRunLatched;
        if (!sprintStopConsumed && rawSprinting && current && stickInput && !creativeFlying && !climbing
                && !crawling && !falling && !surfaceOwned && !lavaDiving
                && (speed >= runStopMinimum || sprint >= 0.5F)) {
            sprintRunLatched = true;
        }
        tickSprintTransitions(animations, current, hadRunLatch);
        signals.running = sprintRunLatched;
        signals.runSeconds = sprintElapsed;
        boolean throttleReleased = previousSprintKeyDown && !sprintHeld && stickInput;
        boolean directionReleased = previousMovementInput && !stickInput;
        boolean realtimeSprintEnded = previousRawSprinting && !rawSprinting;
        boolean sprintEnded = initialized && sprintRunLatched
                && (throttleReleased || directionReleased || realtimeSprintEnded)
                && current && previousGrounded && !creativeFlying && !climbing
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
                && !current && jump.hasClip(),
                movingVisual ? 10.0F : 6.0F, movingVisual ? 10.0F : 6.0F);
        landing.tick(!fallFlying && !creativeFlying && !climbing && !crawling
                && landing.hasClip() && !landing.finished(),
                movingVisual ? 8.0F : 4.0F, movingVisual ? 8.0F : 4.0F);
        runStop.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !surfaceOwned
                && runStop.hasClip() && !runStop.finished());
        runStart.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling && !surfaceOwned
                && runStart.hasClip() && !runStart.finished());
        runStageTransition.tick(!fallFlying && !creativeFlying && !climbing && !crawling && !falling
                && !surfaceOwned && runStageTransition.hasClip() && !runStageTransition.finished());
        boolean idleSearchAllowed = current && !movingVisual && !creativeFlying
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
        boolean arrivalReady = handIn.hasClip() && handIn.retriggerReady(0.7F);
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
                    timedPoseRemainingSeconds - 0.05F);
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
        boolean ambientArmed = current && ambientEligible && !movingVisual
                && !stickInput && !rawSprinting;
        boolean ambientActive = current && ambientAvailable && (movingVisual || stickInput || rawSprinting);
        tickAmbientAnimations(player, animations, ambientAvailable, ambientEligible,
                ambientArmed, ambientActive, stepOff && motion.y > 0.04D,
                heldSwingStarted, manualMiningTick, localEmoteId);
        signals.musicNearby = musicNearby;
        signals.stillSeconds = ambientStillSeconds;
        turnSettings = TurnInPlaceController.Settings.from(animations);
        turnCompatible = stationaryTurnCompatible(current, ambientAvailable, player.isCrouching());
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
        boolean groundInertiaAvailable = current && ambientAvailable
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
        previousGrounded = current;
        airborneTicks = current ? 0 : airborneTicks + 1;
        if (current) {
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
}
