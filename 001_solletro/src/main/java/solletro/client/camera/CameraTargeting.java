/*
 * Replaces the game's crosshair pick with one cast along the ray through the centre of the
 * shoulder-camera view. capture unprojects that ray from the render matrices and stores it in the
 * static frame. It also stores the level, player, camera position and forward vector the ray
 * belongs to, then calls pick. pick reuses the stored ray only while all of those still match;
 * otherwise it casts from the given camera along its forward vector. The chosen block or entity
 * goes into mc.hitResult and mc.crosshairPickEntity, and while the mode is inactive the frame is
 * cleared and neither is written.
 */
package solletro.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/**
 * 捕获肩视下的中心准星射线，并据此选择准星指向的方块和实体。
 * 肩视未激活时会清除捕获。
 */
public final class CameraTargeting {

    /**
     * Level and player are compared by identity, so a frame from another world or player is never
     * reused.
     */
    private record Frame(Object level, Object player, Vec3 camera, Vec3 forward,
                         Vec3 origin, Vec3 direction) {
    }

    /**
     * Single shared frame, written by capture and read by pick; null means no usable centre ray.
     */
    private static Frame frame;

    private CameraTargeting() {
    }

    public static void capture(Minecraft mc, Vec3 camera, Vector3fc forward,
                               Matrix4fc view, Matrix4fc projection, float partialTick) {
        if (!enabled(mc)) {
            frame = null;
            return;
        }
        CenterAimRay.Ray ray = CenterAimRay.unproject(view, projection);
        if (ray == null) {
            frame = null;
            return;
        }
        // The ray origin is treated as camera-relative, so the camera position is added to place
        // it in world space.
        frame = new Frame(mc.level, mc.player, camera, vector(forward),
            camera.add(vector(ray.origin())), vector(ray.direction()));
        pick(mc, partialTick, camera, forward);
    }

    public static void pick(Minecraft mc, float partialTick, Vec3 fallbackCamera, Vector3fc fallbackForward) {
        if (!enabled(mc)) {
            frame = null;
            return;
        }

        Vec3 forward = vector(fallbackForward).normalize();
        Vec3 origin = fallbackCamera;
        Frame captured = frame;
        // Tolerances: camera within 1e-6 blocks and forward within about 1e-5 of the captured
        // values.
        if (captured != null && captured.level == mc.level && captured.player == mc.player
            && captured.camera.distanceToSqr(fallbackCamera) < 1.0e-12
            && captured.forward.distanceToSqr(forward) < 1.0e-10) {
            origin = captured.origin;
            forward = captured.direction;
        }

        LocalPlayer player = mc.player;
        Vec3 eye = player.getEyePosition(partialTick);
        double blockRange = player.blockInteractionRange();
        double entityRange = player.entityInteractionRange();
        // Reach is measured from the eye but the ray starts at the camera, so the gap plus a
        // one-block margin is added. Ranges 4.5 and 3 with the camera 2.5 from the eye give 8.
        double rayLength = Math.max(blockRange, entityRange) + origin.distanceTo(eye) + 1.0;
        Vec3 target = origin.add(forward.scale(rayLength));

        BlockHitResult blockHit = mc.level.clip(new ClipContext(origin, target,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A block counts only within block reach of the eye and only if the eye itself sees that
        // block.
        boolean validBlock = blockHit.getType() == HitResult.Type.BLOCK
            && blockHit.getLocation().distanceToSqr(eye) <= blockRange * blockRange
            && visible(mc, eye, blockHit, player);
        // Squared distance along the ray; MAX_VALUE on a miss lets any entity win.
        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
            ? origin.distanceToSqr(blockHit.getLocation()) : Double.MAX_VALUE;

        // Without a valid block, a miss is placed at the ray's end.
        HitResult result = validBlock ? blockHit : miss(target, forward);
        // Capping the search at the nearest block hit, even one out of reach, keeps entities
        // behind it from being picked.
        double searchDistance = Math.min(rayLength * rayLength, blockDistance);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(player, origin, target,
            new AABB(origin, target).inflate(1.0), entity ->
                !entity.isSpectator() && entity.isPickable(), searchDistance);
        // An entity wins only within entity reach of the eye, nearer than the block along the ray,
        // and with no collider between the eye and it.
        if (entityHit != null
            && entityHit.getLocation().distanceToSqr(eye) <= entityRange * entityRange
            && origin.distanceToSqr(entityHit.getLocation()) < blockDistance
            && visible(mc, eye, entityHit.getLocation(), player)) {
            result = entityHit;
        }

        mc.hitResult = result;
        // Cleared to null for block and miss results.
        mc.crosshairPickEntity = result instanceof EntityHitResult hit ? hit.getEntity() : null;
    }

    private static boolean enabled(Minecraft mc) {
        return ShoulderCameraController.isActive() && mc.level != null && mc.player != null
            && mc.getCameraEntity() == mc.player;
    }

    private static Vec3 vector(Vector3fc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Casts from the eye to 0.01 past the hit point; visible only when that cast's first block is
     * the same block position.
     */
    private static boolean visible(Minecraft mc, Vec3 eye, BlockHitResult blockHit, LocalPlayer player) {
        Vec3 target = blockHit.getLocation();
        Vec3 beyondFace = target.add(target.subtract(eye).normalize().scale(0.01));
        BlockHitResult obstruction = mc.level.clip(new ClipContext(eye, beyondFace,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return obstruction.getType() == HitResult.Type.BLOCK
            && obstruction.getBlockPos().equals(blockHit.getBlockPos());
    }

    private static boolean visible(Minecraft mc, Vec3 eye, Vec3 target, LocalPlayer player) {
        BlockHitResult obstruction = mc.level.clip(new ClipContext(eye, target,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A hit at or beyond the target, within 1e-4 squared, still counts as unobstructed.
        return obstruction.getType() == HitResult.Type.MISS
            || eye.distanceToSqr(obstruction.getLocation()) + 1.0e-4 >= eye.distanceToSqr(target);
    }

    private static BlockHitResult miss(Vec3 target, Vec3 direction) {
        // getNearest takes ints, so the reversed direction is scaled by 1000 and rounded; the face
        // points back toward the origin.
        Direction face = Direction.getNearest((int) Math.round(-direction.x * 1000.0),
            (int) Math.round(-direction.y * 1000.0), (int) Math.round(-direction.z * 1000.0));
        return BlockHitResult.miss(target, face, BlockPos.containing(target));
    }
}
