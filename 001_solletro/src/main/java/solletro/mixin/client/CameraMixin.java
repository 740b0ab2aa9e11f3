/*
 * Moves the camera to an over-the-shoulder view after the vanilla setup has placed it. Each call
 * measures frame time and advances the controller's spyglass and activation transitions. When the
 * shoulder camera is active in normal third person, it also updates the fence, proximity, elytra,
 * climbing, passenger, map and ranged transitions from the entity's state. It then smooths the
 * controller's effective offsets into per-camera fields, sets the rotation, and offsets from the
 * interpolated eye along the camera axes. The result is pulled in front of blocks, and leaving the
 * active state resets the smoothing so the next entry snaps.
 */
package solletro.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerAnimationEngine;
import solletro.client.animation.AnimationLibrary;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.camera.ShoulderCameraSettings;

/**
 * Applies the optional shoulder camera after Minecraft has set up its camera.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow public abstract Vector3f getLookVector();
    @Shadow public abstract Vector3f getUpVector();
    @Shadow public abstract Vector3f getLeftVector();
    /**
     * The vanilla eye-height pair, interpolated below with the partial tick so the shoulder eye
     * point follows crouch changes.
     */
    @Shadow private float eyeHeight;
    @Shadow private float eyeHeightOld;

    /**
     * False until the first active frame, and cleared whenever the view leaves active third
     * person, so the next entry snaps the offsets instead of easing from stale values.
     */
    @Unique private boolean solletro$cameraInitialized;
    /**
     * System.nanoTime of the previous setup call; 0 means no frame has been seen yet, which gives
     * a zero delta.
     */
    @Unique private long solletro$lastFrameNanos;
    /**
     * Smoothed offsets in world units: to the right, upward, and backward along the look vector.
     */
    @Unique private float solletro$horizontal;
    @Unique private float solletro$vertical;
    @Unique private float solletro$depth;

    @Inject(method = "setup", at = @At("TAIL"))
    private void solletro$applyShoulderCamera(
            BlockGetter blocks,
            Entity entity,
            boolean thirdPerson,
            boolean inverseView,
            float partialTick,
            CallbackInfo callback
    ) {
        Level level = (Level) blocks;
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a stall can't move the smoothing in one large
        // step. For example, 16.7 ms gives 0.0167, and a 0.5 s hitch gives 0.1.
        float deltaSeconds = solletro$lastFrameNanos == 0L
                ? 0.0F
                : Mth.clamp((now - solletro$lastFrameNanos) / 1_000_000_000.0F, 0.0F, 0.1F);
        solletro$lastFrameNanos = now;
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's own spyglass use counts; viewing any other entity never sets it.
        boolean localSpyglassUse = entity instanceof AbstractClientPlayer player
                && minecraft != null
                && minecraft.player == player
                && player.isUsingItem()
                && player.getUseItem().is(Items.SPYGLASS);
        // These two transitions advance on every setup call, before the active check, so they keep
        // moving even while the shoulder view is off.
        ShoulderCameraController.updateSpyglassCameraTransition(localSpyglassUse);
        ShoulderCameraController.updateActivationTransition(deltaSeconds);

        // Inverse view is the front-facing third-person mode, so it and first person both keep
        // vanilla placement.
        if (!ShoulderCameraController.isActive() || !thirdPerson || inverseView || entity == null) {
            solletro$cameraInitialized = false;
            ShoulderCameraController.resetDynamicTransitions();
        } else {
            // While the entrance transition runs, the situation transitions are not updated and
            // the offsets follow the controller directly.
            boolean entranceTransition = ShoulderCameraController.isActivationTransitionRunning();
            if (!entranceTransition) {
                boolean grounded = entity.onGround();
                // Standing on a fence is detected from the block under the entity via the fences
                // tag.
                boolean onFence = entity.getBlockStateOn().is(BlockTags.FENCES);
                AnimationLibrary.CameraProfile fenceProfile = PlayerAnimationEngine.cameraProfile("fence");
                ShoulderCameraController.updateFenceTransition(
                        grounded,
                        onFence,
                        deltaSeconds,
                        fenceProfile
                );
                AnimationLibrary.CameraProfile proximityProfile =
                        PlayerAnimationEngine.cameraProfile("proximity_camera");
                boolean localPlayerCamera = entity instanceof AbstractClientPlayer player
                        && minecraft != null
                        && minecraft.player == player;
                // Mining here means the attack key is held, no screen is open, and the crosshair
                // result is a block hit result.
                boolean blockMining = localPlayerCamera
                        && minecraft.screen == null
                        && minecraft.options.keyAttack.isDown()
                        && minecraft.hitResult instanceof BlockHitResult;
                boolean sprinting = localPlayerCamera && entity.isSprinting();
                // The distance is Infinity when the crosshair is not on a block, so no distance
                // threshold can be met.
                ShoulderCameraController.updateProximityTransition(
                        solletro$crosshairBlockDistance(entity, partialTick),
                        blockMining,
                        sprinting,
                        deltaSeconds,
                        proximityProfile,
                        PlayerAnimationEngine.numericSetting("proximity_camera", "instant_distance", 1.0F),
                        PlayerAnimationEngine.numericSetting("proximity_camera", "enter_distance", 2.2F),
                        PlayerAnimationEngine.numericSetting("proximity_camera", "mining_hold_seconds", 2.0F),
                        PlayerAnimationEngine.numericSetting("proximity_camera", "blend_in_response", 5.0F),
                        PlayerAnimationEngine.numericSetting("proximity_camera", "blend_out_response", 3.2F)
                );
                boolean fallFlying = entity instanceof AbstractClientPlayer player && player.isFallFlying();
                ShoulderCameraController.updateElytraTransition(
                        fallFlying,
                        deltaSeconds,
                        PlayerAnimationEngine.cameraProfile("elytra")
                );
                boolean climbing = entity instanceof AbstractClientPlayer player && player.onClimbable();
                ShoulderCameraController.updateLadderTransition(
                        climbing,
                        deltaSeconds,
                        PlayerAnimationEngine.cameraProfile("climbing")
                );
                PlayerAnimationEngine.PassengerView passengerView =
                        entity instanceof AbstractClientPlayer player ? PlayerAnimationEngine.passengerView(player) : null;
                ShoulderCameraController.updatePassengerTransition(passengerView, deltaSeconds);
                boolean mapView = entity instanceof AbstractClientPlayer player && PlayerAnimationEngine.isMapViewActive(player);
                ShoulderCameraController.updateMapViewTransition(mapView, deltaSeconds);
                // A bow counts only while it is being drawn, and a crossbow counts while charged
                // in either hand, even if it is not in use.
                boolean bowOrCrossbow = entity instanceof AbstractClientPlayer player
                        && ShoulderCameraSettings.bowAndCrossbowCameraFix()
                        && ((player.isUsingItem() && player.getUseItem().getItem() instanceof BowItem)
                        || isChargedCrossbow(player));
                boolean throwablePoseCamera = entity instanceof AbstractClientPlayer player
                        && ShoulderCameraSettings.bowAndCrossbowCameraFix()
                        && PlayerAnimationEngine.isTimedItemPoseActive(player);
                boolean heldThrowableCamera = entity instanceof AbstractClientPlayer player
                        && ShoulderCameraSettings.bowAndCrossbowCameraFix()
                        && PlayerAnimationEngine.isHoldingThrowable(player);
                boolean spearOrTrident = entity instanceof AbstractClientPlayer player
                        && ShoulderCameraSettings.spearAndTridentCameraFix()
                        && (isChargingSpearOrTrident(player) || PlayerAnimationEngine.isSpearAttackCameraActive(player));
                // Null for non-player entities; a timed item pose takes its profile ahead of the
                // held-throwable profile.
                AnimationLibrary.CameraProfile throwableProfile = entity instanceof AbstractClientPlayer player
                        ? (throwablePoseCamera
                        ? PlayerAnimationEngine.timedItemPoseCameraProfile(player)
                        : PlayerAnimationEngine.heldThrowableCameraProfile(player))
                        : null;
                // Falls back to the shared bow and crossbow profile when no throwable camera is
                // on, when a bow or crossbow is also in play, or when the throwable profile is
                // null or incomplete.
                AnimationLibrary.CameraProfile rangedProfile =
                        !(throwablePoseCamera || heldThrowableCamera) || bowOrCrossbow
                                || throwableProfile == null || !throwableProfile.isComplete()
                        ? PlayerAnimationEngine.cameraProfile("bow_and_crossbow_camera_fix")
                        : throwableProfile;
                // A single ranged transition covers bows, crossbows, throwables and spear or
                // trident charging.
                ShoulderCameraController.updateRangedCameraTransition(
                        bowOrCrossbow || throwablePoseCamera || heldThrowableCamera || spearOrTrident,
                        deltaSeconds,
                        rangedProfile
                );
            }

            // The first active frame copies the target offsets straight in.
            if (!solletro$cameraInitialized) {
                solletro$cameraInitialized = true;
                solletro$horizontal = ShoulderCameraController.effectiveHorizontal();
                solletro$vertical = ShoulderCameraController.effectiveVertical();
                solletro$depth = ShoulderCameraController.effectiveDepth();
            } else if (entranceTransition) {
                solletro$horizontal = ShoulderCameraController.effectiveHorizontal();
                solletro$vertical = ShoulderCameraController.effectiveVertical();
                solletro$depth = ShoulderCameraController.effectiveDepth();
            } else {
                // Exponential smoothing that does not depend on frame rate. At delta 0.0167, blend
                // = 1 - e^-0.2 ≈ 0.18, so each frame closes about 18% of the gap. At the 0.1 cap
                // it is about 0.70, and a zero delta leaves the offsets unchanged.
                float blend = 1.0F - (float) Math.exp(-12.0F * deltaSeconds);
                solletro$horizontal = Mth.lerp(blend, solletro$horizontal,
                        ShoulderCameraController.effectiveHorizontal());
                solletro$vertical = Mth.lerp(blend, solletro$vertical,
                        ShoulderCameraController.effectiveVertical());
                solletro$depth = Mth.lerp(blend, solletro$depth, ShoulderCameraController.effectiveDepth());
            }

            // Free camera replaces the entity's view angles as the base, and the configured
            // rotation offsets are added on top.
            float baseYaw = ShoulderCameraController.isFreeCameraActive()
                    ? ShoulderCameraController.freeCameraYaw()
                    : entity.getViewYRot(partialTick);
            float basePitch = ShoulderCameraController.isFreeCameraActive()
                    ? ShoulderCameraController.freeCameraPitch()
                    : entity.getViewXRot(partialTick);
            // Must run before the axis vectors are read below, because setRotation recomputes the
            // look, up and left vectors. Pitch is clamped to -90..90.
            setRotation(
                    baseYaw + ShoulderCameraSettings.rotationYaw(),
                    Mth.clamp(basePitch + ShoulderCameraSettings.rotationPitch(), -90.0F, 90.0F)
            );

            // Starts from the interpolated eye height, and for players the engine may replace it
            // while swimming.
            float renderedEyeHeight = Mth.lerp(partialTick, eyeHeightOld, eyeHeight);
            if (entity instanceof AbstractClientPlayer player) {
                renderedEyeHeight = PlayerAnimationEngine.swimmingCameraEyeHeight(
                        player,
                        partialTick,
                        renderedEyeHeight
                );
            }
            // The eye point uses the entity's position interpolated with the same partial tick
            // this frame renders.
            Vec3 eye = new Vec3(
                    Mth.lerp(partialTick, entity.xo, entity.getX()),
                    Mth.lerp(partialTick, entity.yo, entity.getY()) + renderedEyeHeight,
                    Mth.lerp(partialTick, entity.zo, entity.getZ())
            );
            Vector3fc lookRaw = getLookVector();
            Vector3fc upRaw = getUpVector();
            Vector3fc leftRaw = getLeftVector();
            Vec3 look = new Vec3(lookRaw.x(), lookRaw.y(), lookRaw.z());
            Vec3 up = new Vec3(upRaw.x(), upRaw.y(), upRaw.z());
            // Right is the negated left vector, so a positive horizontal offset moves the camera
            // to the right.
            Vec3 right = new Vec3(-leftRaw.x(), -leftRaw.y(), -leftRaw.z());

            // Depth 3 and horizontal 0.5, for example, put the desired point 3 units behind the
            // eye along the look and 0.5 to the right.
            Vec3 desired = eye
                    .add(look.scale(-solletro$depth))
                    .add(right.scale(solletro$horizontal))
                    .add(up.scale(solletro$vertical));
            // Pulled back toward the eye when block colliders lie between the eye and the desired
            // point.
            Vec3 cameraPosition = solletro$clipCamera(level, entity, eye, desired, right, up);
            setPosition(cameraPosition);
            boolean localPlayerView = entity instanceof AbstractClientPlayer player
                    && minecraft != null
                    && minecraft.player == player;
            // The axes and both the unclipped and clipped positions go to the visibility update.
            ShoulderCameraController.updateLocalAvatarCameraVisibility(
                    localPlayerView,
                    entity,
                    eye,
                    desired,
                    cameraPosition,
                    right,
                    up
            );
            // Called last in every active frame, after the position has been set.
            ShoulderCameraController.finishActivationFrame();
        }
    }

    @Unique
    private static boolean isChargedCrossbow(AbstractClientPlayer player) {
        // Either hand may hold the charged crossbow.
        return (player.getMainHandItem().getItem() instanceof CrossbowItem
                && CrossbowItem.isCharged(player.getMainHandItem()))
                || (player.getOffhandItem().getItem() instanceof CrossbowItem
                && CrossbowItem.isCharged(player.getOffhandItem()));
    }

    @Unique
    private static boolean isChargingSpearOrTrident(AbstractClientPlayer player) {
        // True only while an item with the spear use animation is in use; an empty use item or
        // none gives false.
        if (player.isUsingItem() && !player.getUseItem().isEmpty()) {
            return player.getUseItem().getUseAnimation() == UseAnim.SPEAR;
        }
        return false;
    }

    @Unique
    private static Vec3 solletro$clipCamera(
            Level level,
            Entity entity,
            Vec3 eye,
            Vec3 desired,
            Vec3 right,
            Vec3 up
    ) {
        // A near-zero offset leaves no ray to cast, so the camera stays at the eye.
        Vec3 travel = desired.subtract(eye);
        double distance = travel.length();
        if (distance < 0.0001) {
            return eye;
        }

        // Five parallel rays, the centre plus four offset by 0.12 along right and up, give the
        // camera some thickness when tested against block edges.
        Vec3[] cameraRadii = new Vec3[] {
                Vec3.ZERO,
                right.scale(0.12),
                right.scale(-0.12),
                up.scale(0.12),
                up.scale(-0.12)
        };
        // The smallest clear fraction of the travel across all rays; 1.0 means no ray hit a block.
        double clearFraction = 1.0;
        double travelLengthSquared = travel.lengthSqr();
        for (Vec3 radius : cameraRadii) {
            Vec3 rayStart = eye.add(radius);
            Vec3 rayEnd = desired.add(radius);
            // Rays test block collision shapes only, ignore fluids, and take the entity as
            // context.
            HitResult hit = level.clip(new ClipContext(
                    rayStart,
                    rayEnd,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    entity
            ));
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Projects the hit onto the travel direction to find how far along it lies. For
                // example, a travel of length 4 with a hit 3 along it gives 12 / 16 = 0.75.
                double projected = hit.getLocation().subtract(rayStart).dot(travel) / travelLengthSquared;
                clearFraction = Math.min(clearFraction, projected);
            }
        }
        if (clearFraction >= 1.0) {
            return desired;
        }

        // Backs off by 0.08 world units, but never by more than 8% of the travel. At distance 4
        // the margin is min(0.02, 0.08) = 0.02, so a clear fraction of 0.75 places the camera at
        // 0.73, or 2.92 units out. Below distance 1 the 8% cap applies, and the clamp keeps the
        // result at or past the eye.
        double safetyFraction = Math.min(0.08 / distance, 0.08);
        return eye.add(travel.scale(Mth.clamp(clearFraction - safetyFraction, 0.0, 1.0)));
    }

    @Unique
    private static double solletro$crosshairBlockDistance(Entity entity, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            // Infinity for a missing client, a non-block target or a miss.
            return Double.POSITIVE_INFINITY;
        }

        double x = Mth.lerp(partialTick, entity.xo, entity.getX());
        double y = Mth.lerp(partialTick, entity.yo, entity.getY());
        double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        // Shifts the box from the current position to the interpolated one for this frame.
        AABB box = entity.getBoundingBox().move(x - entity.getX(), y - entity.getY(), z - entity.getZ());
        Vec3 location = hit.getLocation();
        // Each axis gap is 0 when the point lies within the box's span on that axis. For example,
        // minX 10, maxX 10.6 and hit x 12 give 1.4.
        double dx = Math.max(Math.max(box.minX - location.x, 0.0), location.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - location.y, 0.0), location.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - location.z, 0.0), location.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
