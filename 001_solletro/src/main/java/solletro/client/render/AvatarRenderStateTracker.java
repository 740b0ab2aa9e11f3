/*
 * Keeps the render bookkeeping for player avatars. stateFor reuses one pose state per player and
 * re-extracts it only when needed, and set records each state's owner, GUI-doll membership and a
 * cleared crouch amount. Per-player clocks track partial ticks and rewinds, and a per-player blend
 * eases body yaw toward the view yaw or a ladder-facing yaw while strafing, climbing or aiming.
 * Between beginLocalAvatarRender and endLocalAvatarRender, the local avatar's tint alpha is scaled
 * on the rendering thread. All maps are static and shared, and setCrouchAmount must follow
 * stateFor or set in a frame, since set clears it.
 */
package solletro.client.render;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.camera.ShoulderCameraSettings;
import solletro.client.compat.TweakerooCompat;

/**
 * Resolves the render-state-to-player mapping using a WeakHashMap so entries are released
 * automatically when {@link PlayerPoseState} instances are garbage-collected.
 */
public final class AvatarRenderStateTracker {
    /**
     * One game tick is 0.05 s. The rates are weight per second, so 4.0 moves a weight 0.2 per tick
     * and a full 0 to 1 blend takes 5 ticks.
     */
    private static final float TICK_SECONDS = 0.05F;
    private static final float STRAFE_LOCK_IN_RATE = 4.0F;
    private static final float STRAFE_LOCK_OUT_RATE = 4.0F;
    private static final Map<PlayerPoseState, AbstractClientPlayer> PLAYERS = new WeakHashMap<>();
    /**
     * A missing entry reads as NaN, which makes crouchRenderOffset fall back to the vanilla
     * offset.
     */
    private static final Map<PlayerPoseState, Float> CROUCH_AMOUNTS = new WeakHashMap<>();
    /**
     * Holds the states last set while a GUI doll render was in progress.
     */
    private static final Set<PlayerPoseState> GUI_DOLLS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<AbstractClientPlayer, BodyRotationBlend> BODY_ROTATION = TweakerooCompat.playerStates();
    private static final Map<AbstractClientPlayer, AnimationRenderClock> CLOCKS = TweakerooCompat.playerStates();
    /**
     * Non-null only inside a begin/end bracket for a transparent local avatar, and it is what
     * turns on alpha scaling.
     */
    private static final ThreadLocal<PlayerPoseState> CAMERA_RENDER_CONTEXT = new ThreadLocal<>();

    /**
     * When the referenced state has been collected, stateFor builds a fresh one.
     */
    private static final Map<AbstractClientPlayer, WeakReference<PlayerPoseState>> STATES = TweakerooCompat.playerStates();
    /**
     * A nesting counter, so each enterGuiDoll needs a matching leaveGuiDoll.
     */
    private static int guiDoll;

    public static PlayerPoseState stateFor(AbstractClientPlayer player, PlayerModel<?> model, float partial) {
        WeakReference<PlayerPoseState> reference = STATES.get(player);
        PlayerPoseState state = reference == null ? null : reference.get();
        if (state == null) {
            state = new PlayerPoseState();
            STATES.put(player, new WeakReference<>(state));
        }
        // Re-extraction happens for dolls, for a changed id or for a changed age. Tick 100 with
        // partial 0.25 gives age 100.25, so a second call in the same frame with the same partial
        // reuses the extracted data.
        if (inGuiDoll() || isGuiDoll(state) || state.id != player.getId() || state.ageInTicks != player.tickCount + partial) {
            state.extract(player, model, partial);
        }
        // Arm poses are copied from the model on every call, even when extraction was skipped.
        if (model != null) {
            state.rightArmPose = model.rightArmPose;
            state.leftArmPose = model.leftArmPose;
        }
        set(state, player);
        return state;
    }

    private AvatarRenderStateTracker() {
    }

    public static void captureTime(AbstractClientPlayer player, float partial) {
        if (player == null) {
            return;
        }
        CLOCKS.computeIfAbsent(player, ignored -> new AnimationRenderClock()).capture(player.tickCount, partial);
    }

    public static float partialTick(AbstractClientPlayer player, float fallback) {
        AnimationRenderClock clock = CLOCKS.get(player);
        // The captured partial is returned only if it was captured at the player's current
        // tickCount; otherwise the fallback is used.
        return clock == null ? fallback : clock.partialAt(player.tickCount, fallback);
    }

    public static boolean consumeTimeRewind(AbstractClientPlayer player) {
        AnimationRenderClock clock = CLOCKS.get(player);
        boolean rewound = clock != null && clock.consumeRewind();
        // On a rewind the body blend is discarded, so it restarts from its first-tick branch
        // instead of easing from stale yaw.
        if (rewound) BODY_ROTATION.remove(player);
        return rewound;
    }

    public static void set(PlayerPoseState state, AbstractClientPlayer player) {
        if (state == null) return;
        // Clears the last frame's crouch amount so it cannot leak into this one.
        CROUCH_AMOUNTS.remove(state);
        if (inGuiDoll()) GUI_DOLLS.add(state);
        else GUI_DOLLS.remove(state);
        if (player == null) PLAYERS.remove(state);
        else PLAYERS.put(state, player);
    }

    public static AbstractClientPlayer get(PlayerPoseState state) {
        return state == null ? null : PLAYERS.get(state);
    }

    public static void setCrouchAmount(PlayerPoseState state, float amount) {
        if (state == null) return;
        // A non-finite amount removes the entry, so the offset falls back to vanilla.
        if (Float.isFinite(amount)) CROUCH_AMOUNTS.put(state, amount);
        else CROUCH_AMOUNTS.remove(state);
    }

    public static Vec3 crouchRenderOffset(PlayerPoseState state, Vec3 vanillaOffset) {
        Vec3 offset = blendCrouchRenderOffset(
                vanillaOffset,
                state.isCrouching,
                state.scale,
                CROUCH_AMOUNTS.getOrDefault(state, Float.NaN)
        );
        AbstractClientPlayer player = get(state);
        // Adds the rowing offset on top when BoatRowingPose reports a rower, but not for GUI
        // dolls.
        if (!isGuiDoll(state) && BoatRowingPose.isRower(player)) {
            return offset.add(BoatRowingPose.riderRenderOffset(player, BoatRowingPose.partialTick(
                    net.minecraft.client.Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true))));
        }
        return offset;
    }

    public static Vec3 blendCrouchRenderOffset(Vec3 vanillaOffset, boolean vanillaCrouching, float scale, float amount) {
        if (!Float.isFinite(amount)) return vanillaOffset;
        // Swap vanilla's full crouch drop for one scaled by the blended crouch amount.
        double correction = ((vanillaCrouching ? 1 : 0) - Mth.clamp(amount, 0.0F, 1.0F)) * scale * 0.125;
        return vanillaOffset.add(0.0, correction, 0.0);
    }

    public static boolean isLocalAvatar(PlayerPoseState state) {
        if (state == null) return false;
        Minecraft minecraft = Minecraft.getInstance();
        // False whenever no client player is loaded.
        return minecraft.player != null && state.id == minecraft.player.getId();
    }

    public static void beginLocalAvatarRender(PlayerPoseState state) {
        // Either sets or clears the context, so a previous avatar's context is never carried over.
        if (isLocalAvatarRenderTransparent(state)) CAMERA_RENDER_CONTEXT.set(state);
        else CAMERA_RENDER_CONTEXT.remove();
    }

    public static void endLocalAvatarRender() {
        CAMERA_RENDER_CONTEXT.remove();
    }

    public static int applyLocalAvatarRenderAlpha(int tint) {
        if (CAMERA_RENDER_CONTEXT.get() == null) return tint;
        // Alpha 255 with localAvatarAlpha 0.5 gives round(127.5) = 128. The unsigned shift avoids
        // sign extension, and the RGB bits are kept.
        int alpha = Math.round(((tint >>> 24) & 0xFF) * ShoulderCameraController.localAvatarAlpha());
        return (tint & 0x00FFFFFF) | (alpha << 24);
    }

    public static boolean isLocalAvatarRenderTransparent(PlayerPoseState state) {
        // Alpha at or above 0.999 counts as opaque, and GUI dolls are never made transparent.
        return !inGuiDoll() && !isGuiDoll(state) && isLocalAvatar(state) && ShoulderCameraController.localAvatarAlpha() < 0.999F;
    }

    public static void enterGuiDoll() { guiDoll++; }

    /**
     * Never drops below zero, so a stray leave cannot cancel a later enter.
     */
    public static void leaveGuiDoll() { if (guiDoll > 0) guiDoll--; }

    public static boolean inGuiDoll() { return guiDoll > 0; }

    public static boolean isGuiDoll(PlayerPoseState state) { return GUI_DOLLS.contains(state); }

    public static void applyBodyRotationBlend(AbstractClientPlayer player, PlayerPoseState state, float partialTick) {
        if (player == null || state == null) return;
        if (player.isPassenger()) {
            // Riding defers to vanilla's body yaw. Drop the per-player state so a
            // future dismount starts again from its first-tick branch.
            BODY_ROTATION.remove(player);
            return;
        }
        // In map view the body faces the view or free-camera yaw fully, and yRot 0 keeps the head
        // aligned with the body.
        if (PlayerAnimationEngine.isMapViewActive(player)) {
            state.bodyRot = ShoulderCameraController.isFreeCameraActive()
                    ? ShoulderCameraController.freeCameraYaw() : player.getViewYRot(partialTick);
            state.yRot = 0.0F;
            return;
        }
        BodyRotationBlend blend = BODY_ROTATION.computeIfAbsent(player, ignored -> new BodyRotationBlend());
        boolean projectileAiming = PlayerAnimationEngine.isCustomProjectileAiming(player);
        // Aim weights snap to zero once aiming stops, while the locomotion weight eases out.
        if (!projectileAiming) {
            blend.aimWeight = 0.0F;
            blend.previousAimWeight = 0.0F;
        }

        // Non-null only when the setting is on and the player is on a climbable block.
        Float ladderYaw = ShoulderCameraSettings.ladderBodyLock()
                ? climbFacingYaw(player, blend, state.bodyRot) : null;
        if (ladderYaw == null) blend.climbYaw = null;

        int tick = player.tickCount;
        // Weights advance once per game tick, and frames within the same tick only interpolate.
        if (blend.lastTick != tick) {
            // A 3-tick gap gives a step of 3 * 0.05 * 4 = 0.6. A 20-tick gap is capped at 5 for a
            // step of 1.0, and a backward gap counts as 1.
            int elapsed = blend.lastTick == Integer.MIN_VALUE ? 1 : Math.max(1, Math.min(5, tick - blend.lastTick));
            blend.previousWeight = blend.weight;

            // Strafing input with no forward or back input.
            boolean pureSidestep = Math.abs(player.xxa) >= 0.01F && Math.abs(player.zza) < 0.01F;
            boolean lockBodyYaw = pureSidestep || ladderYaw != null;

            blend.previousTargetYaw = blend.targetYaw;
            blend.targetYaw = ladderYaw != null ? ladderYaw : player.getYRot();
            if (!blend.targetInitialized) {
                // On the first observation prev == target, so there is no snap from a stale yaw.
                blend.previousTargetYaw = blend.targetYaw;
                blend.targetInitialized = true;
            }

            float rate = lockBodyYaw ? STRAFE_LOCK_IN_RATE : STRAFE_LOCK_OUT_RATE;
            float target = lockBodyYaw ? 1.0F : 0.0F;
            float step = elapsed * TICK_SECONDS * rate;
            blend.weight = approach(blend.weight, target, step);
            blend.previousAimWeight = blend.aimWeight;
            if (projectileAiming) {
                blend.aimWeight = approach(blend.aimWeight, 1.0F,
                        elapsed * TICK_SECONDS * STRAFE_LOCK_IN_RATE);
            }
            blend.lastTick = tick;
        }

        // Each weight is interpolated between ticks, then eased. While aiming, the larger of the
        // two weights wins.
        float weight = combineBodyLockWeights(
                smootherStep(Mth.lerp(partialTick, blend.previousWeight, blend.weight)),
                smootherStep(Mth.lerp(partialTick, blend.previousAimWeight, blend.aimWeight)),
                projectileAiming);
        // A near-zero weight leaves the extracted body yaw untouched.
        if (weight <= 0.0001F) {
            return;
        }

        // The ladder yaw is interpolated between its last two targets; otherwise the view yaw is
        // used.
        float lockedBodyRot = ladderYaw != null
                ? Mth.rotLerp(partialTick, blend.previousTargetYaw, blend.targetYaw)
                : player.getViewYRot(partialTick);
        float headRot = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        blendBodyYaw(state, lockedBodyRot, headRot, weight);
    }

    public static void blendBodyYaw(PlayerPoseState state, float lockedBodyRot, float headRot, float weight) {
        // rotLerp takes the shorter turn. With weight 0.5, body 0 and locked 90, the body goes to
        // 45; a head at 90 then leaves yRot 45.
        state.bodyRot = Mth.rotLerp(weight, state.bodyRot, lockedBodyRot);
        state.yRot = Mth.wrapDegrees(headRot - state.bodyRot);
    }

    public static float combineBodyLockWeights(float locomotionWeight, float aimWeight, boolean aiming) {
        return aiming ? Math.max(locomotionWeight, aimWeight) : locomotionWeight;
    }

    private static float approach(float value, float target, float step) {
        // Moves by at most step without overshooting, so 0.9 toward 1 with step 0.2 gives 1.0.
        if (value < target) return Math.min(target, value + step);
        return Math.max(target, value - step);
    }

    private static float smootherStep(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        // Smootherstep maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends so the
        // blend starts and stops gently.
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    private static Float climbFacingYaw(AbstractClientPlayer player, BodyRotationBlend blend, float bodyYaw) {
        if (!player.onClimbable()) return null;
        // Seeds from the current body yaw on the first climbing tick, then from the cached climb
        // yaw.
        float previous = blend.climbYaw == null ? bodyYaw : blend.climbYaw;
        // ClimbFacing gets the climbable block's state, the player's offset from it, the previous
        // yaw and a test of whether the neighbour in a direction has a sturdy face toward the
        // climbable. Without a last climbable position, the previous yaw is kept.
        float yaw = player.getLastClimbablePos()
                .map(pos -> ClimbFacing.yaw(player.level().getBlockState(pos), player.getX() - pos.getX(),
                        player.getZ() - pos.getZ(), previous, direction -> {
                            BlockPos support = pos.relative(direction);
                            return player.level().getBlockState(support)
                                    .isFaceSturdy(player.level(), support, direction.getOpposite());
                        }))
                .orElse(previous);
        // Cached so the next call starts from this yaw.
        return blend.climbYaw = yaw;
    }

    private static final class BodyRotationBlend {
        private Float climbYaw;
        /**
         * MIN_VALUE marks a blend that has never advanced, which makes the first elapsed count 1.
         */
        private int lastTick = Integer.MIN_VALUE;
        private float previousWeight;
        private float weight;
        private float previousAimWeight;
        private float aimWeight;
        private float previousTargetYaw;
        private float targetYaw;
        private boolean targetInitialized;
    }
}
