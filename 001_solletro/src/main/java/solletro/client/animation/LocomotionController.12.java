package solletro.client.animation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class LocomotionController {
    private final MotionSignals signals = new MotionSignals();
    private float forward;
    private boolean creativeFlying;
    private boolean climbing;
    private boolean crawling;
    private boolean falling;
    private boolean diving;
    private boolean swimming;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private boolean lavaDiving;
    private boolean lavaDiveContact;
    private boolean elytraFlying;
    private float previousPassengerMoving;
    private float passengerMoving;
    private Entity activePassengerVehicle;
    private float passengerRiderVerticalOffset;
    private float passengerRootVerticalOrigin;
    private float passengerIdleStrength = 1.0f;
    private float previousHoldWeight;
    private float holdWeight;
    private float previousTuckWeight;
    private float tuckWeight;
    private float seatBack;
    private boolean holdingRim;
    private float previousCartYaw;
    private float cartYaw;
    private boolean previousAttackDown;
    private boolean previousSwinging;
    private int previousSwingTime;
    private int pendingPrimaryActions;
    private boolean pendingPrimaryBlockTarget;
    private boolean pendingUseItem;
    private InteractionHand pendingUseHand = InteractionHand.MAIN_HAND;
    private ItemStack pendingUseStack = ItemStack.EMPTY;
    private String pendingUseEvent = "use";

    private final RidingActionController ridingActions =
            new RidingActionController();
    private boolean ridingPassenger;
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

    private final OneShotLayer cold = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.0F);
    private final LoopLayer biomePose = new LoopLayer(4.0F, 3.0F, 1.0F, false);
    private final OneShotLayer biomeEvent = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.0F);
    private final LoopLayer musicListening = new LoopLayer(2.5F, 2.0F, 1.0F, false);
    private final OneShotLayer greeting = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);
    private final OneShotLayer idleEvent = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);
    private final LoopLayer passengerPose = new LoopLayer(5.0F, 4.0F, 1.0F, false);
    private final LoopLayer passengerIdle = new LoopLayer(5.0F, 4.0F, 1.0F, false);
    private final LoopLayer passengerFast = new LoopLayer(5.0F, 4.0F, 1.0F, false);
    private final PoseTransition stateTransition = new PoseTransition(6);
    private final Map<String, Pose> lastRenderedPoses = new HashMap<>();

    private boolean externalAttack;


    private record SwimIntent(float forward, float vertical, float movement, boolean sprinting) {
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
            ambientStillSeconds += 0.05F;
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
            if (groundMovement) musicMovementSeconds += 0.05F;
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
        idleEventCooldown -= 0.05F;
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
            biomeEventCooldown = Math.max(0f, biomeEventCooldown - 0.05F);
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
        float vertical = Math.abs(velocity.y) < 0.025F ? 0f : velocity.y > 0.0 ? 1f : -1f;
        float magnitude = Mth.clamp((float) velocity.horizontalDistance() / 0.1f, 0f, 1f);
        return new SwimIntent(forward, vertical, magnitude, player.isSprinting());
    }

    private static boolean isStandingOnFence(AbstractClientPlayer player) {
        return player.onGround() && player.getBlockStateOn().is(BlockTags.FENCES);
    }

    private static double findOccupiedShallowWaterSurfaceY(AbstractClientPlayer player) {
        return ShallowWaterGeometry.occupiedSurface(player.level(), player.getBoundingBox());
    }
}
