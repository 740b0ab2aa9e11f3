package solletro.client.animation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import solletro.client.PlayerPoseState;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.PlayerModelRoot;

public final class LocomotionController {
    private static final float ELYTRA_ROTATE_FADE_IN_TICKS = 8.0f;
    private static final float ELYTRA_ROTATE_FADE_OUT_TICKS = 6.0f;
    private static final float HAND_IN_FADE_IN_TICKS = 8.0f;
    private static final float HAND_IN_FADE_OUT_TICKS = 6.0f;
    private static final float HAND_IN_OVERLAP_TICKS = 1.0f / 3.0f;
    private static final float SPYGLASS_USE_FADE_IN_TICKS = 8.0f;
    private static final float SPYGLASS_USE_FADE_OUT_TICKS = 6.0f;
    private static final float ITEM_ACTION_FADE_IN_TICKS = 8.0f;
    private static final float ITEM_ACTION_FADE_OUT_TICKS = 6.0f;
    private static final float GREETING_FADE_IN_TICKS = 8.0f;
    private static final float GREETING_FADE_OUT_TICKS = 6.0f;
    private static final float GREETING_OVERLAP_TICKS = 1.0f / 3.0f;
    private static final float STATUS_FADE_IN_TICKS = 4.0f;
    private static final float STATUS_FADE_OUT_TICKS = 5.0f;

    private final TurnInPlaceController turnInPlace = new TurnInPlaceController();
    private final TurnLeanController turnLean = new TurnLeanController();
    private final DirectionChangeController directionChange = new DirectionChangeController();
    private boolean turnCompatible;
    private boolean turnStationary;
    private boolean turnAction;
    private boolean turnUpperAllowed = true;
    private TurnInPlaceController.Settings turnSettings = new TurnInPlaceController.Settings(false, 45.0f, 2.0f, 0.12f, TurnInPlaceController.Mode.STEPS, 45.0f, 75.0f, null, null, null);
    private float previousMotion;
    private float motion;
    private float previousSprint;
    private float sprint;
    private float previousWalkStrength;
    private float walkStrength;
    private float previousLandingLocomotion;
    private float landingLocomotion;
    private float previousPhase;
    private float phase;
    private float previousIdlePhase;
    private float idlePhase;
    private float previousFlyIdlePhase;
    private float flyIdlePhase;
    private float previousCrawlPhase;
    private float crawlPhase;
    private float previousCrawlSpeed;
    private float crawlSpeed;
    private float previousHeadAim = 1.0f;
    private float headAim = 1.0f;
    private boolean alignmentActive;
    private boolean creativeFlying;
    private boolean climbing;
    private boolean crawling;
    private boolean falling;
    private boolean diving;
    private boolean diveLanding;
    private boolean swimming;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private boolean lavaDiving;
    private boolean lavaDiveContact;
    private boolean elytraFlying;
    private boolean passengerAnimating;
    private float previousElytraHighSpeed;
    private float elytraHighSpeed;
    private float previousAlignmentPhase;
    private float alignmentPhase;
    private final SwimSurfaceAlignment swimAlignment = new SwimSurfaceAlignment();
    private final ElytraFlightAlignment elytraAlignment = new ElytraFlightAlignment();
    private boolean heldItemPoseMirrored;
    private ItemStack heldItemPoseStack = ItemStack.EMPTY;
    private boolean itemIdleMirrored;
    private ItemStack itemIdleStack = ItemStack.EMPTY;
    private Item timedPoseItem;
    private float timedPoseRemainingSeconds = -1.0f;
    private final ItemSequenceController itemSequence = new ItemSequenceController();
    private final CrouchSequenceController crouch = new CrouchSequenceController();
    private final HoldLayer elytraRotate = new HoldLayer(ELYTRA_ROTATE_FADE_IN_TICKS, ELYTRA_ROTATE_FADE_OUT_TICKS);
    private final OneShotLayer handIn = new OneShotLayer(HAND_IN_FADE_IN_TICKS, HAND_IN_FADE_OUT_TICKS, 0.0f, HAND_IN_OVERLAP_TICKS);
    private final HoldLayer spyglassUse = new HoldLayer(SPYGLASS_USE_FADE_IN_TICKS, SPYGLASS_USE_FADE_OUT_TICKS);
    private final LoopLayer heldItemPose = new LoopLayer(ITEM_ACTION_FADE_IN_TICKS, ITEM_ACTION_FADE_OUT_TICKS, 1.0f, false);
    private final LoopLayer itemIdle = new LoopLayer(ITEM_ACTION_FADE_IN_TICKS, ITEM_ACTION_FADE_OUT_TICKS, 1.0f, false);
    // Greeting emote, played once.
    private final OneShotLayer greeting = new OneShotLayer(GREETING_FADE_IN_TICKS, GREETING_FADE_OUT_TICKS, 0.0f, GREETING_OVERLAP_TICKS);
    private final LoopLayer statusIdle = new LoopLayer(STATUS_FADE_IN_TICKS, STATUS_FADE_OUT_TICKS, 1.0f, false);

    private final ClipSequencePlayer crossbowVisual = new ClipSequencePlayer();
    private String crossbowVisualPhase = "";
    private final Map<String, Pose> lastRenderedPoses = new HashMap<>();

    // Face bone offsets written by poseFace(); faceBones() treats them as stale after 250 ms.
    private long faceBonesAt;
    private final Map<String, float[]> faceBones = new HashMap<>();
    private AnimationLibrary activeAnimationLibrary;
    private final OneShotLayer[] turnOwnedActions = {
            punch, toolSwing, swordAttack, useItemAction, throwableThrow, hurt, handIn,
            itemSwitch, itemChangeLeft, itemChangeRight, crossbowCharge, crossbowShoot,
            spearAttack, tridentAttack, armorHelmet, armorIn, greeting, runStart,
            runStop, runStageTransition};
    private final LoopLayer[] turnOwnedLoops = {mining, eating, drinking};
    private final HoldLayer[] turnOwnedHolds = {
            spearCharge, tridentCharge, crossbowChargeIdle, shieldPose, spyglassUse};
    private boolean externalAttack;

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

}
