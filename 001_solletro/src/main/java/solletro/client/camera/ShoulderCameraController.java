/*
 * Drives a client-side shoulder camera whose offsets (horizontal, vertical, depth) and FOV are
 * built from base settings plus context layers (fence, proximity, ladder, elytra, passenger, map
 * view, ranged), each faded in by its own eased blend. All state is static and shared: per-frame
 * update methods move the blends using elapsed seconds, and the effective getters read them. A
 * separate activation blend eases between first person and the shoulder view, toward targets that
 * captureTransitionTarget fixes at the moment of entering or leaving. finishActivationFrame
 * switches back to first person once an exit reaches zero. toggle, the editor, the spyglass
 * handler and resumeSavedCamera start or reverse transitions, while a vanilla perspective change
 * drops everything at once.
 */
package solletro.client.camera;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import solletro.client.PlayerAnimationEngine;
import solletro.client.animation.AnimationLibrary;
import solletro.client.ui.PunchyMenuLink;

public final class ShoulderCameraController {
    /**
     * Seconds for activationBlend to rise from 0 to 1. At 60 fps each frame adds about 0.0167 /
     * 0.9 ≈ 0.0185, so entering takes about 54 frames; exiting uses the shorter 0.72.
     */
    private static final float CAMERA_ENTER_SECONDS = 0.9F;
    private static final float CAMERA_EXIT_SECONDS = 0.72F;
    /**
     * 200 ms in nanoseconds, added to System.nanoTime() by finishActivationFrame to set
     * hideLocalPlayerUntilNanos.
     */
    private static final long FIRST_PERSON_RENDER_GRACE_NANOS = 200_000_000L;

    /**
     * Raw 0..1 progress toward the fence camera; the smooth* helpers ease it before use.
     */
    private static float fenceBlend;
    /**
     * Once set by fence support, stays set through the air until the player is grounded off a
     * fence.
     */
    private static boolean fenceCameraLatched;
    private static float proximityBlend;
    private static boolean proximityCameraLatched;
    /**
     * Countdown that keeps the proximity camera latched after mining near a block stops.
     */
    private static float proximityMiningHoldSeconds;
    private static float elytraBlend;
    private static float ladderBlend;
    private static float mapViewBlend;
    private static float rangedCameraBlend;
    private static float passengerBlend;
    /**
     * Last non-null passenger view, kept during fade-out so the getters still have offsets to
     * blend from; cleared only when passengerBlend settles at 0.
     */
    private static PlayerAnimationEngine.PassengerView passengerView;
    /**
     * Last complete profile per context, kept after the request lapses so the fade-out still
     * blends from the remembered values rather than snapping to the settings.
     */
    private static AnimationLibrary.CameraProfile fenceCamera;
    private static AnimationLibrary.CameraProfile proximityCamera;
    private static AnimationLibrary.CameraProfile elytraCamera;
    private static AnimationLibrary.CameraProfile ladderCamera;
    private static AnimationLibrary.CameraProfile rangedCamera;
    /**
     * True while this controller owns the third-person view, including the exit fade.
     * activationRequested gives the direction: true means entering or held, false means leaving.
     */
    private static boolean activatedByPunchy;
    /**
     * Set when the perspective is changed by vanilla means; blocks resumeSavedCamera until toggle
     * or the editor clears it.
     */
    private static boolean vanillaPerspectiveOverride;
    private static boolean activationRequested;
    /**
     * 0 is the first-person end and 1 the fully settled shoulder view.
     */
    private static float activationBlend;
    /**
     * Captured targets used only while activationBlend is below 1.
     */
    private static float transitionHorizontal;
    private static float transitionVertical;
    private static float transitionDepth;
    private static float transitionFov;
    /**
     * Deadline checked against System.nanoTime(); 0 means no pending hide.
     */
    private static long hideLocalPlayerUntilNanos;
    /**
     * 1 means opaque; reset and recomputed on every updateLocalAvatarCameraVisibility call.
     */
    private static float localAvatarAlpha = 1.0F;
    private static boolean localAvatarSubmissionSkipped;
    /**
     * True while spyglass use has forced an exit that should be undone when the spyglass is
     * released.
     */
    private static boolean spyglassCameraTakeover;
    private static boolean freeCamera;
    /**
     * Free-look angles in degrees, seeded from the player's rotation and moved by turnFreeCamera.
     */
    private static float freeCameraYaw;
    private static float freeCameraPitch;

    private ShoulderCameraController() {
    }

    /**
     * Requires both ownership and the vanilla THIRD_PERSON_BACK type, so the exit fade still
     * counts as active until finishActivationFrame switches the type.
     */
    public static boolean isActive() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.player != null
                && activatedByPunchy
                && minecraft.options.getCameraType() == CameraType.THIRD_PERSON_BACK;
    }

    public static void updateActivationTransition(float elapsedSeconds) {
        Minecraft minecraft = Minecraft.getInstance();
        // A vanilla camera type that left THIRD_PERSON_BACK while owned means the user switched
        // perspective, so all state is dropped at once.
        if (activatedByPunchy && minecraft != null
                && minecraft.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            onVanillaPerspectiveChange();
        }
        // May take ownership again when the saved setting is on and the game is already in third
        // person back.
        resumeSavedCamera();
        if (!activatedByPunchy) {
            return;
        }
        // Elapsed time is clamped to 0.1, so a one-second stall advances the blend by at most 0.1
        // / 0.9 ≈ 0.111 when entering, or 0.1 / 0.72 ≈ 0.139 when leaving.
        float duration = activationRequested ? CAMERA_ENTER_SECONDS : CAMERA_EXIT_SECONDS;
        float direction = activationRequested ? 1.0F : -1.0F;
        activationBlend = Mth.clamp(activationBlend
                + direction * Mth.clamp(elapsedSeconds, 0.0F, 0.1F) / duration, 0.0F, 1.0F);
    }

    public static void updateSpyglassCameraTransition(boolean usingSpyglass) {
        Minecraft minecraft = Minecraft.getInstance();
        if (usingSpyglass) {
            // Takeover only happens while the shoulder view is owned and wanted; free look is
            // ended with its angles applied to the player, and the exit starts from the current
            // contextual mix.
            if (!spyglassCameraTakeover && minecraft != null
                    && minecraft.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                    && activatedByPunchy && activationRequested) {
                spyglassCameraTakeover = true;
                stopFreeCamera(true);
                captureTransitionTarget(true);
                activationRequested = false;
            }
            return;
        }
        // Releasing the spyglass does nothing unless this controller forced the exit.
        if (!spyglassCameraTakeover) {
            return;
        }
        spyglassCameraTakeover = false;
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // activationBlend is left as is, so a release during the exit fade turns back from the
        // current point instead of restarting at 0.
        activatedByPunchy = true;
        activationRequested = true;
        minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Re-entry aims at the base settings, not the contextual mix.
        captureTransitionTarget(false);
    }

    public static boolean isActivationTransitionRunning() {
        // Running while leaving, or while entering before the blend reaches 1.
        return activatedByPunchy && (!activationRequested || activationBlend < 1.0F);
    }

    public static void finishActivationFrame() {
        // Acts only once an exit has fully faded to 0 while ownership is still held.
        if (!activatedByPunchy || activationRequested || activationBlend > 0.0F) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        hideLocalPlayerUntilNanos = System.nanoTime() + FIRST_PERSON_RENDER_GRACE_NANOS;
        activatedByPunchy = false;
        if (minecraft != null) {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Clears the context layers so the next entry starts from base settings.
        resetDynamicTransitions();
    }

    public static void updateFenceTransition(boolean grounded, boolean supportedByFence, float elapsedSeconds,
            AnimationLibrary.CameraProfile requestedCamera) {
        // Only complete profiles are remembered; an incomplete request keeps the previous one for
        // the fade-out.
        if (requestedCamera != null && requestedCamera.isComplete()) {
            fenceCamera = requestedCamera;
        }
        boolean enabled = requestedCamera != null && requestedCamera.isComplete();
        // Latch rules: cleared when disabled, set on fence support, cleared on ground off a fence,
        // and otherwise unchanged, so a jump off a fence keeps the camera until landing.
        if (!ShoulderCameraSettings.fenceCamera() || !enabled) {
            fenceCameraLatched = false;
        } else if (supportedByFence) {
            fenceCameraLatched = true;
        } else if (grounded) {
            fenceCameraLatched = false;
        }

        float target = fenceCameraLatched ? 1.0F : 0.0F;
        // Frame-rate-independent easing: alpha = 1 − e^(−r·dt). With the default response 4 and dt
        // 0.05, alpha ≈ 0.181, so the blend covers about 18% of the remaining gap.
        float alpha = 1.0F - (float) Math.exp(-response(fenceCamera) * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        fenceBlend = Mth.lerp(alpha, fenceBlend, target);
        // Lerp alone only approaches the target; snapping lets the blend reach exactly 0 or 1.
        if (Math.abs(fenceBlend - target) < 0.0001F) {
            fenceBlend = target;
        }
    }

    public static void updateProximityTransition(double nearestBlockDistance, boolean mining, boolean sprinting,
            float elapsedSeconds, AnimationLibrary.CameraProfile requestedCamera, float instantDistance,
            float miningDistance, float miningHoldSeconds, float blendInResponse, float blendOutResponse) {
        if (requestedCamera != null && requestedCamera.isComplete()) {
            proximityCamera = requestedCamera;
        }
        boolean enabled = requestedCamera != null && requestedCamera.isComplete();
        if (ShoulderCameraSettings.proximityCamera() && enabled) {
            // Negative distances become 0, and the mining range is never below the instant range;
            // for example, instant 1.5 and mining 1.0 give a mining range of 1.5.
            float instant = Math.max(0.0F, instantDistance);
            float miningRange = Math.max(instant, miningDistance);
            // Mining near a block refills the hold to its full length; otherwise it counts down by
            // the raw elapsed time. An infinite or NaN distance never qualifies.
            if (mining && Double.isFinite(nearestBlockDistance) && nearestBlockDistance <= miningRange) {
                proximityMiningHoldSeconds = Math.max(0.0F, miningHoldSeconds);
            } else {
                proximityMiningHoldSeconds =
                        Math.max(0.0F, proximityMiningHoldSeconds - Math.max(0.0F, elapsedSeconds));
            }
            // Sprinting blocks only the instant latch; a running mining hold still keeps the
            // camera latched.
            boolean immediateCloseBlock = !sprinting && Double.isFinite(nearestBlockDistance)
                    && nearestBlockDistance <= instant;
            proximityCameraLatched = immediateCloseBlock || proximityMiningHoldSeconds > 0.0001F;
        } else {
            proximityCameraLatched = false;
            proximityMiningHoldSeconds = 0.0F;
        }

        float target = proximityCameraLatched ? 1.0F : 0.0F;
        // Blend-in and blend-out use separate rates, each floored at 0.1 so the exponent never
        // stalls at 0.
        float response = proximityCameraLatched ? Math.max(0.1F, blendInResponse) : Math.max(0.1F, blendOutResponse);
        float alpha = 1.0F - (float) Math.exp(-response * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        proximityBlend = Mth.lerp(alpha, proximityBlend, target);
        if (Math.abs(proximityBlend - target) < 0.0001F) {
            proximityBlend = target;
        }
    }

    public static void updateElytraTransition(boolean fallFlying, float elapsedSeconds,
            AnimationLibrary.CameraProfile requestedCamera) {
        if (requestedCamera != null && requestedCamera.isComplete()) {
            elytraCamera = requestedCamera;
        }
        // The target needs the current request to be complete, but the rate comes from the
        // remembered profile, so the fade-out keeps that profile's response; the default is 4.
        float target = fallFlying && ShoulderCameraSettings.elytraCamera()
                && requestedCamera != null && requestedCamera.isComplete()
                ? 1.0F : 0.0F;
        float alpha = 1.0F - (float) Math.exp(-response(elytraCamera) * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        elytraBlend = Mth.lerp(alpha, elytraBlend, target);
        if (Math.abs(elytraBlend - target) < 0.0001F) {
            elytraBlend = target;
        }
    }

    public static void updateLadderTransition(boolean climbing, float elapsedSeconds,
            AnimationLibrary.CameraProfile requestedCamera) {
        if (requestedCamera != null && requestedCamera.isComplete()) {
            ladderCamera = requestedCamera;
        }
        // Same scheme as the elytra layer, gated by climbing and the ladder setting.
        float target = climbing && ShoulderCameraSettings.ladderCamera()
                && requestedCamera != null && requestedCamera.isComplete()
                ? 1.0F : 0.0F;
        float alpha = 1.0F - (float) Math.exp(-response(ladderCamera) * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        ladderBlend = Mth.lerp(alpha, ladderBlend, target);
        if (Math.abs(ladderBlend - target) < 0.0001F) {
            ladderBlend = target;
        }
    }

    public static void updateMapViewTransition(boolean active, float elapsedSeconds) {
        // The map view has no stored profile; its rate comes from the engine's map-view config,
        // floored at 0.1.
        PlayerAnimationEngine.MapViewCamera config = PlayerAnimationEngine.mapViewCamera();
        float target = active ? 1.0F : 0.0F;
        float alpha = 1.0F - (float) Math.exp(-Math.max(0.1F, config.response())
                * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        mapViewBlend = Mth.lerp(alpha, mapViewBlend, target);
        if (Math.abs(mapViewBlend - target) < 0.0001F) {
            mapViewBlend = target;
        }
    }

    public static void updateRangedCameraTransition(boolean active, float elapsedSeconds,
            AnimationLibrary.CameraProfile requestedCamera) {
        if (requestedCamera != null && requestedCamera.isComplete()) {
            rangedCamera = requestedCamera;
        }
        boolean available = requestedCamera != null && requestedCamera.isComplete();
        // Unlike the fence, proximity, elytra and ladder layers, this one has no settings switch
        // here; it depends only on the caller's flag and a complete profile.
        float target = active && available ? 1.0F : 0.0F;
        float alpha = 1.0F - (float) Math.exp(-response(rangedCamera) * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        rangedCameraBlend = Mth.lerp(alpha, rangedCameraBlend, target);
        if (Math.abs(rangedCameraBlend - target) < 0.0001F) {
            rangedCameraBlend = target;
        }
    }

    public static void updatePassengerTransition(PlayerAnimationEngine.PassengerView requested, float elapsedSeconds) {
        if (requested != null) {
            passengerView = requested;
        }
        float target = requested == null ? 0.0F : 1.0F;
        // Rate falls back from the current request to the remembered view, then to 4 when neither
        // exists.
        float response = requested != null ? requested.response()
                : passengerView == null ? 4.0F : passengerView.response();
        float alpha = 1.0F - (float) Math.exp(-Math.max(0.1F, response) * Mth.clamp(elapsedSeconds, 0.0F, 0.1F));
        passengerBlend = Mth.lerp(alpha, passengerBlend, target);
        if (Math.abs(passengerBlend - target) < 0.0001F) {
            passengerBlend = target;
            // The view is forgotten only once fully faded out, so the getters can blend away from
            // it until then.
            if (target == 0.0F) {
                passengerView = null;
            }
        }
    }

    /**
     * Clears only the context layers and avatar visibility; activation and free-look state are
     * untouched.
     */
    public static void resetDynamicTransitions() {
        fenceBlend = 0.0F;
        fenceCameraLatched = false;
        proximityBlend = 0.0F;
        proximityCameraLatched = false;
        proximityMiningHoldSeconds = 0.0F;
        elytraBlend = 0.0F;
        ladderBlend = 0.0F;
        mapViewBlend = 0.0F;
        rangedCameraBlend = 0.0F;
        passengerBlend = 0.0F;
        passengerView = null;
        fenceCamera = null;
        proximityCamera = null;
        elytraCamera = null;
        ladderCamera = null;
        rangedCamera = null;
        localAvatarAlpha = 1.0F;
        localAvatarSubmissionSkipped = false;
    }

    public static void updateLocalAvatarCameraVisibility(boolean localPlayerView, Entity entity, Vec3 pivot,
            Vec3 desiredPosition, Vec3 cameraPosition, Vec3 right, Vec3 up) {
        // Defaults to a fully visible avatar, so any early return leaves no stale fade.
        localAvatarAlpha = 1.0F;
        localAvatarSubmissionSkipped = false;
        if (!localPlayerView || entity == null || !isActive()) {
            return;
        }
        // Offsets are taken relative to the pivot, and the entity's bounding box and eye height
        // describe the body the camera may clip into.
        AvatarCameraVisibility visibility = AvatarCameraVisibility.sample(desiredPosition.subtract(pivot),
                cameraPosition.subtract(pivot), right, up,
                entity.getBbWidth(), entity.getBbHeight(), entity.getEyeHeight(),
                isActivationTransitionRunning());
        localAvatarAlpha = visibility.alpha();
        localAvatarSubmissionSkipped = visibility.skipAvatar();
    }

    public static float localAvatarAlpha() {
        // Clamped on read, so callers always get 0..1.
        return Mth.clamp(localAvatarAlpha, 0.0F, 1.0F);
    }

    public static boolean shouldSkipLocalAvatarForCameraCollision() {
        return isActive() && localAvatarSubmissionSkipped;
    }

    public static float effectiveHorizontal() {
        float contextual = contextualHorizontal();
        // The contextual mix applies when not owned or once the activation blend is settled at 1.
        if (!activatedByPunchy || !(activationBlend < 1.0F)) {
            return contextual;
        }
        // Scales the captured target from 0; below a blend of 0.18 the offset stays 0. At a blend
        // of 0.59, t = (0.59 − 0.18) / 0.82 = 0.5, which eases to 0.5, giving half the target.
        return transitionHorizontal * smoothStep(0.18F, 1.0F, activationBlend);
    }

    private static float contextualHorizontal() {
        // Layers lerp in a fixed order (settings, fence, proximity, ladder, elytra, passenger,
        // map, ranged), so a later layer at full blend overrides all earlier ones. With both the
        // fence and ranged blends at 1, the result is the ranged value.
        float fenceValue = Mth.lerp(smoothFenceBlend(), ShoulderCameraSettings.horizontal(),
                horizontal(fenceCamera));
        float dynamicValue = Mth.lerp(smoothProximityBlend(), fenceValue, horizontal(proximityCamera));
        float ladderValue = Mth.lerp(smoothLadderBlend(), dynamicValue, horizontal(ladderCamera));
        float elytraValue = Mth.lerp(smoothElytraBlend(), ladderValue, horizontal(elytraCamera));
        // With no passenger view this layer passes the value through unchanged.
        float passengerValue = passengerView == null ? elytraValue
                : Mth.lerp(smoothPassengerBlend(), elytraValue, passengerView.horizontal());
        float mapValue = Mth.lerp(smoothMapViewBlend(), passengerValue,
                PlayerAnimationEngine.mapViewCamera().horizontal());
        return Mth.lerp(smoothRangedCameraBlend(), mapValue, horizontal(rangedCamera));
    }

    public static float effectiveVertical() {
        float contextual = contextualVertical();
        if (!activatedByPunchy || !(activationBlend < 1.0F)) {
            return contextual;
        }
        // Vertical offset starts moving earlier than horizontal, at a blend of 0.12.
        return transitionVertical * smoothStep(0.12F, 1.0F, activationBlend);
    }

    private static float contextualVertical() {
        float fenceValue = Mth.lerp(smoothFenceBlend(), ShoulderCameraSettings.vertical(),
                vertical(fenceCamera));
        float dynamicValue = Mth.lerp(smoothProximityBlend(), fenceValue, vertical(proximityCamera));
        float ladderValue = Mth.lerp(smoothLadderBlend(), dynamicValue, vertical(ladderCamera));
        float elytraValue = Mth.lerp(smoothElytraBlend(), ladderValue, vertical(elytraCamera));
        float passengerValue = passengerView == null ? elytraValue
                : Mth.lerp(smoothPassengerBlend(), elytraValue, passengerView.vertical());
        float mapValue = Mth.lerp(smoothMapViewBlend(), passengerValue,
                PlayerAnimationEngine.mapViewCamera().vertical());
        return Mth.lerp(smoothRangedCameraBlend(), mapValue, vertical(rangedCamera));
    }

    public static float effectiveDepth() {
        float contextual = contextualDepth();
        if (!activatedByPunchy || !(activationBlend < 1.0F)) {
            return contextual;
        }
        // Depth uses the full 0..1 range, so it starts moving as soon as the blend does.
        return transitionDepth * smoothStep(0.0F, 1.0F, activationBlend);
    }

    public static boolean shouldHideLocalPlayerDuringTransition() {
        // Hidden while the grace deadline is pending, or during a transition while depth is under
        // 0.58, the point the code uses to treat the camera as too close to the player.
        return isActive()
                && (System.nanoTime() < hideLocalPlayerUntilNanos
                || isActivationTransitionRunning() && effectiveDepth() < 0.58F);
    }

    private static float contextualDepth() {
        float fenceValue = Mth.lerp(smoothFenceBlend(), ShoulderCameraSettings.depth(), depth(fenceCamera));
        float dynamicValue = Mth.lerp(smoothProximityBlend(), fenceValue, depth(proximityCamera));
        float ladderValue = Mth.lerp(smoothLadderBlend(), dynamicValue, depth(ladderCamera));
        float elytraValue = Mth.lerp(smoothElytraBlend(), ladderValue, depth(elytraCamera));
        float passengerValue = passengerView == null ? elytraValue
                : Mth.lerp(smoothPassengerBlend(), elytraValue, passengerView.depth());
        float mapValue = Mth.lerp(smoothMapViewBlend(), passengerValue,
                PlayerAnimationEngine.mapViewCamera().depth());
        return Mth.lerp(smoothRangedCameraBlend(), mapValue, depth(rangedCamera));
    }

    public static float effectiveFov() {
        float contextual = contextualFov();
        if (!activatedByPunchy || !(activationBlend < 1.0F)) {
            return contextual;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // FOV is not scaled from 0 but lerped from the game's FOV option, with 70 used when no
        // client instance exists.
        float vanillaFov = minecraft == null ? 70.0F : minecraft.options.fov().get();
        // FOV holds at the vanilla value until the blend passes 0.30.
        return Mth.lerp(smoothStep(0.30F, 1.0F, activationBlend), vanillaFov, transitionFov);
    }

    private static float contextualFov() {
        float fenceValue = Mth.lerp(smoothFenceBlend(), ShoulderCameraSettings.fov(),
                fov(fenceCamera));
        float dynamicValue = Mth.lerp(smoothProximityBlend(), fenceValue, fov(proximityCamera));
        float ladderValue = Mth.lerp(smoothLadderBlend(), dynamicValue, fov(ladderCamera));
        float elytraValue = Mth.lerp(smoothElytraBlend(), ladderValue, fov(elytraCamera));
        float passengerValue = passengerView == null ? elytraValue
                : Mth.lerp(smoothPassengerBlend(), elytraValue, passengerView.fov());
        float mapValue = Mth.lerp(smoothMapViewBlend(), passengerValue,
                PlayerAnimationEngine.mapViewCamera().fov());
        return Mth.lerp(smoothRangedCameraBlend(), mapValue, fov(rangedCamera));
    }

    private static float smoothFenceBlend() {
        float t = Mth.clamp(fenceBlend, 0.0F, 1.0F);
        // Smoothstep 3t² − 2t³ gives zero slope at both ends; for t = 0.25 it gives 0.15625.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float smoothRangedCameraBlend() {
        float t = Mth.clamp(rangedCameraBlend, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float horizontal(AnimationLibrary.CameraProfile profile) {
        // A missing or incomplete profile falls back to the base setting, so that layer blends
        // toward the base value and changes nothing.
        return profile != null && profile.isComplete()
                ? profile.horizontal() : ShoulderCameraSettings.horizontal();
    }

    private static float vertical(AnimationLibrary.CameraProfile profile) {
        return profile != null && profile.isComplete()
                ? profile.vertical() : ShoulderCameraSettings.vertical();
    }

    private static float depth(AnimationLibrary.CameraProfile profile) {
        return profile != null && profile.isComplete()
                ? profile.depth() : ShoulderCameraSettings.depth();
    }

    private static float fov(AnimationLibrary.CameraProfile profile) {
        return profile != null && profile.isComplete()
                ? profile.fov() : ShoulderCameraSettings.fov();
    }

    private static float response(AnimationLibrary.CameraProfile profile) {
        // 4 is the default easing rate when no complete profile is stored.
        return profile != null && profile.isComplete() ? profile.response() : 4.0F;
    }

    private static float smoothProximityBlend() {
        float t = Mth.clamp(proximityBlend, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float smoothElytraBlend() {
        float t = Mth.clamp(elytraBlend, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float smoothLadderBlend() {
        float t = Mth.clamp(ladderBlend, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float smoothMapViewBlend() {
        float t = Mth.clamp(mapViewBlend, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float smoothPassengerBlend() {
        float t = Mth.clamp(passengerBlend, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float smoothStep(float edge0, float edge1, float value) {
        // Divides by edge1 − edge0, so the two edges must differ; every caller passes 1.0 with a
        // lower edge0.
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static void toggle() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        vanillaPerspectiveOverride = false;
        hideLocalPlayerUntilNanos = 0L;
        // Direction comes from activationRequested, not isActive, so pressing during an exit fade
        // turns it back into an entry.
        boolean activate = !activationRequested;
        if (!activate) {
            stopFreeCamera(true);
        }
        if (activate) {
            // A fresh entry starts from 0, while a reversal mid-exit keeps the current blend.
            if (!activatedByPunchy) {
                activationBlend = 0.0F;
            }
            activatedByPunchy = true;
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            captureTransitionTarget(false);
        } else {
            // The exit starts from the current contextual mix so there is no jump.
            captureTransitionTarget(true);
        }
        activationRequested = activate;
        // Saved so resumeSavedCamera can restore the view later without a key press.
        ShoulderCameraSettings.setEnabled(activate);
        ShoulderCameraSettings.save();
        minecraft.player.displayClientMessage(Component.translatable(activate
                ? "punchy_moves.camera.enabled"
                : "punchy_moves.camera.disabled"), true);
    }

    public static void openEditor() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // The built-in screen is the fallback when PunchyMenuLink.open returns false.
        if (!PunchyMenuLink.open(null, "camera")) {
            minecraft.setScreen(new ShoulderCameraScreen(null));
        }
    }

    /**
     * This is a hard stop with no exit fade; the override flag keeps resumeSavedCamera from
     * reclaiming the view.
     */
    public static void onVanillaPerspectiveChange() {
        vanillaPerspectiveOverride = true;
        hideLocalPlayerUntilNanos = 0L;
        stopFreeCamera(true);
        activatedByPunchy = false;
        activationRequested = false;
        activationBlend = 0.0F;
        spyglassCameraTakeover = false;
        resetDynamicTransitions();
    }

    /**
     * Unlike toggle, this neither saves settings nor shows a message.
     */
    public static void setEnabledFromEditor(boolean enabled) {
        vanillaPerspectiveOverride = false;
        hideLocalPlayerUntilNanos = 0L;
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled) {
            stopFreeCamera(true);
        }
        if (enabled) {
            if (!activatedByPunchy) {
                activationBlend = 0.0F;
            }
            activatedByPunchy = true;
            captureTransitionTarget(false);
        } else if (activatedByPunchy) {
            captureTransitionTarget(true);
        }
        activationRequested = enabled;
        ShoulderCameraSettings.setEnabled(enabled);
        if (minecraft != null) {
            if (enabled) {
                minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            } else if (!activatedByPunchy) {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
        }
    }

    private static void captureTransitionTarget(boolean contextual) {
        // true captures the current contextual mix (used on exits); false captures the base
        // settings (used on entries).
        transitionHorizontal = contextual ? contextualHorizontal() : ShoulderCameraSettings.horizontal();
        transitionVertical = contextual ? contextualVertical() : ShoulderCameraSettings.vertical();
        transitionDepth = contextual ? contextualDepth() : ShoulderCameraSettings.depth();
        transitionFov = contextual ? contextualFov() : ShoulderCameraSettings.fov();
    }

    public static void toggleFreeCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // Free look is only allowed while the shoulder view is active.
        if (!isActive()) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "punchy_moves.free_camera.requires_custom"), true);
            return;
        }
        if (freeCamera) {
            stopFreeCamera(true);
        } else {
            freeCamera = true;
            // Seeded from the player's look so turning on free look causes no jump.
            freeCameraYaw = minecraft.player.getYRot();
            freeCameraPitch = minecraft.player.getXRot();
        }
        minecraft.player.displayClientMessage(Component.translatable(freeCamera
                ? "punchy_moves.free_camera.enabled"
                : "punchy_moves.free_camera.disabled"), true);
    }

    /**
     * Returns true when the mouse motion was taken by free look.
     */
    public static boolean turnFreeCamera(double yawDelta, double pitchDelta) {
        if (!freeCamera) {
            return false;
        }
        if (!isActive()) {
            // Losing the shoulder view drops free look silently, without copying its angles to the
            // player.
            freeCamera = false;
            return false;
        }
        // 0.15 degrees per unit of mouse delta; 100 units of yaw turn 15°. Pitch is limited to
        // ±90°.
        freeCameraYaw += (float) yawDelta * 0.15F;
        freeCameraPitch = Mth.clamp(freeCameraPitch + (float) pitchDelta * 0.15F, -90.0F, 90.0F);
        return true;
    }

    public static boolean isFreeCameraActive() {
        return freeCamera && isActive();
    }

    public static float freeCameraYaw() {
        return freeCameraYaw;
    }

    public static float freeCameraPitch() {
        return freeCameraPitch;
    }

    /**
     * With applyLook true, the player ends up facing where the free camera pointed.
     */
    private static void stopFreeCamera(boolean applyLook) {
        if (!freeCamera) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (applyLook && minecraft != null && minecraft.player != null) {
            minecraft.player.setYRot(freeCameraYaw);
            minecraft.player.setXRot(freeCameraPitch);
            // Setting the previous-tick rotation too keeps the render from blending between the
            // old and new look.
            minecraft.player.yRotO = freeCameraYaw;
            minecraft.player.xRotO = freeCameraPitch;
        }
        freeCamera = false;
    }

    /**
     * Takes ownership automatically when the saved setting is on and the game is in third person
     * back, unless a vanilla override, existing ownership or a spyglass takeover already applies.
     */
    private static void resumeSavedCamera() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null
                || vanillaPerspectiveOverride
                || activatedByPunchy
                || spyglassCameraTakeover
                || !ShoulderCameraSettings.enabled()
                || minecraft.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            return;
        }
        activationBlend = 0.0F;
        activatedByPunchy = true;
        activationRequested = true;
        captureTransitionTarget(false);
    }
}
