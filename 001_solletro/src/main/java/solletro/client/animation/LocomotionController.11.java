package solletro.client.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import solletro.client.compat.TouchMotionBridge;

public final class LocomotionController {
    private static final float LOCOMOTION_RESPONSE = 6.0F;
    private static final String PART_RIGHT_ARM = "right_arm";
    private static final String PART_LEFT_ARM = "left_arm";
    private static final String PART_RIGHT_LEG = "right_leg";
    private static final String PART_LEFT_LEG = "left_leg";
    private static final float PHASE_MATCH_WINDOW = 0.15F;

    private final MotionSignals signals = new MotionSignals();
    private float motion;
    private float sprint;
    private float walkStrength;
    private boolean landingAdditive;
    private float landingStrength = 1.0F;
    private float previousPhase;
    private float phase;
    private float idlePhase;
    private boolean previousGrounded;
    private boolean falling;
    private FallVariant fallVariant = FallVariant.NONE;
    private boolean sprintRunLatched;
    private boolean nextRunStartRight = true;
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
    private final SwimSurfaceAlignment swimAlignment = new SwimSurfaceAlignment();
    private boolean shallowWaterLatched;
    private boolean surfaceSwimmingLatched;
    private boolean swimmingAtSurface;
    private boolean swimmingSubmerged;
    private double latchedWaterSurfaceY = Double.NaN;
    private boolean crossbowChargingState;
    private boolean crossbowChargeIdleActive;
    private boolean spearUsingState;
    private int spearChargeTicks;
    private boolean tridentUsingState;
    private int tridentChargeTicks;
    private Item timedPoseItem;
    private float timedPoseRemainingSeconds = -1.0F;
    private String useItemWaistBlend = "";
    private final ItemUseController itemUse = new ItemUseController();
    private final WorldInteractionController worldInteraction = new WorldInteractionController();

    private final OneShotLayer jump = new OneShotLayer(6.0F, 6.0F, 0.0F, 0.0F);
    private final OneShotLayer landing = new OneShotLayer(4.0F, 4.0F, 0.0F, 5.0F / 24.0F);
    private final LoopLayer fallingLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);
    private final LoopLayer fallEffectLayer = new LoopLayer(1.2F, 3.0F, 1.0F, false);
    private final HoldLayer divingIn = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer waterDivePose = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.0F);
    private final LoopLayer waterDiveLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer waterDiveAirLoop = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private float waterDiveAirSeconds;
    private boolean waterDiveSneakChosen;
    private final SwimLayer swim = new SwimLayer(5.0F, 5.0F);
    private final HoldLayer lavaDivePose = new HoldLayer(8.0F, 6.0F);
    private final LoopLayer lavaDiveAirEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final LoopLayer lavaDiveContactEffect = new LoopLayer(8.0F, 6.0F, 1.0F, false);
    private final OneShotLayer throwableThrow = new OneShotLayer(8.0F, 6.0F, 0.0F, 8.0F / 24.0F);
    private final OneShotLayer runStop = new OneShotLayer(6.0F, 5.0F, 0.0F, 8.0F / 24.0F);
    private final OneShotLayer runStart = new OneShotLayer(6.0F, 5.0F, 0.0F, 8.0F / 24.0F);
    private final OneShotLayer runStageTransition = new OneShotLayer(6.0F, 5.0F, 0.0F, 8.0F / 24.0F);
    private final PoseTransition stateTransition = new PoseTransition(6.0F);
    private long crossbowVisualCycle;
    private final Map<String, Pose> lastRenderedPoses = new HashMap<>();

    private enum WaterEntryVariant {
        NONE,
        DIVE,
        CANNONBALL,
        BELLY_FLOP
    }

    private enum FallVariant {
        NONE,
        NORMAL,
        FREE_FALL,
        EFFECT
    }

    private record SwimIntent(float forward, float vertical, float movement, boolean sprinting) {}

    private record WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock,
            List<AnimationLibrary.ResolvedOverlay> overlays, boolean reverse) {
        private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock,
                List<AnimationLibrary.ResolvedOverlay> overlays) {
            this(clip, weight, layer, mode, idleClock, overlays, false);
        }

        private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock) {
            this(clip, weight, layer, mode, idleClock, List.of());
        }
    }

    private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
        private static OverlayPose none() {
            return new OverlayPose(AnimationLibrary.Pose.identity(), 0.0F);
        }
    }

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

}
