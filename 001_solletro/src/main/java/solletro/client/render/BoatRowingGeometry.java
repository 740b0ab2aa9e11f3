/*
 * Poses a player model rowing a boat. solve places both paddles under a boat transform, searches
 * for a torso pitch that lets the arms reach the handles, then slides each grip along its handle
 * and turns the paddle so the grip lies near arm's reach from the leaned shoulder. apply takes the
 * resulting frame, leans the body, head and arms about the hips, aims each arm at its grip, and
 * blends every touched part back toward the pose captured beforehand by the frame weight. Grip
 * points are in the boat transform's units and are multiplied by 16 to meet model-part pixel
 * coordinates, while shoulders are divided by 16 to go the other way. An arm is treated as 12
 * pixels long, the same reach as 0.75 in grip units.
 */
package solletro.client.render;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import solletro.client.animation.ModelPose;
import solletro.client.animation.QuaternionAngles;

public final class BoatRowingGeometry {
    /**
     * PIXEL converts one model pixel into grip units. The arm-scale bounds clamp how far
     * constrainArm may stretch or shrink an arm. MAX_PADDLE_TURN caps, in radians, the combined
     * pitch and yaw change that contact applies to a paddle.
     */
    private static final float PIXEL = 0.0625F, MIN_ARM_SCALE = 0.92F, MAX_ARM_SCALE = 1.05F, MAX_PADDLE_TURN = 0.4F;

    private BoatRowingGeometry() {}

    public static void apply(PlayerModel model, BoatPaddleAnimation.Frame solution, boolean slim) {
        // The poses are captured before anything is modified because blend needs them: a weight of
        // 0 restores the model exactly and 1 keeps the full solved pose.
        ModelPose body = ModelPose.capture(model.body), head = ModelPose.capture(model.head), left = ModelPose.capture(model.leftArm), right = ModelPose.capture(model.rightArm);
        // Leaning runs first because constrainArm reads the arm's current position to find the
        // shoulder, so each arm is aimed from its leaned shoulder.
        lean(model, solution.torsoPitch());
        constrainArm(model.leftArm, solution.leftGrip().toVector3f(), true, slim);
        constrainArm(model.rightArm, solution.rightGrip().toVector3f(), false, slim);
        blend(model.body, body, solution.weight()); blend(model.head, head, solution.weight());
        blend(model.leftArm, left, solution.weight()); blend(model.rightArm, right, solution.weight());
    }

    private static void blend(ModelPart part, ModelPose from, float weight) {
        // Mth.lerp(weight, start, end) is start + weight * (end - start); for example, weight 0.25
        // from 2 toward 6 gives 3.
        part.x = Mth.lerp(weight, from.x(), part.x);
        part.y = Mth.lerp(weight, from.y(), part.y);
        part.z = Mth.lerp(weight, from.z(), part.z);
        // Rotations are slerped as quaternions and converted back to angles rather than lerped per
        // angle, which avoids jumps where an Euler angle wraps past ±π.
        Vector3f angles = QuaternionAngles.zyx(new Quaternionf().rotationZYX(from.zRot(), from.yRot(), from.xRot()).slerp(rotation(part), weight));
        part.setRotation(angles.x, angles.y, angles.z);
        part.xScale = Mth.lerp(weight, from.xScale(), part.xScale);
        part.yScale = Mth.lerp(weight, from.yScale(), part.yScale);
        part.zScale = Mth.lerp(weight, from.zScale(), part.zScale);
    }

    /** Chooses torso pitch and both grips after the authored paddle blades are placed in the current boat geometry. */
    public static BoatPaddleAnimation.Frame solve(PlayerModel model, Matrix4f toModel, boolean raft, boolean slim,
                                                  BoatPaddleAnimation.Pose left, BoatPaddleAnimation.Pose right, float weight,
                                                  float leftAction, float rightAction) {
        // Rider motion is absent here, so the time argument has no effect.
        return solve(model, toModel, raft, slim, left, right, weight, leftAction, rightAction, null, 0.0);
    }

    static BoatPaddleAnimation.Frame solve(PlayerModel model, Matrix4f toModel, boolean raft, boolean slim,
                                           BoatPaddleAnimation.Pose left, BoatPaddleAnimation.Pose right, float weight,
                                           float leftAction, float rightAction,
                                           BoatPaddleAnimation.RiderMotion motion, double time) {
        Vector3f leftGrip = paddleGrip(toModel, raft, 0, left);
        Vector3f rightGrip = paddleGrip(toModel, raft, 1, right);
        // Each side's rowing amount is 1 - action, so an action of 1 removes that side from the
        // pitch fit.
        float pitch = fittedTorsoPitch(model, leftGrip, rightGrip,
                grip(toModel, raft, 0, left, -1.0F), grip(toModel, raft, 1, right, -1.0F),
                slim, 1.0F - leftAction, 1.0F - rightAction);
        // Motion may replace the fitted pitch, and the shoulders below use this final value.
        if (motion != null) pitch = motion.torso(pitch, time);
        // The hips point lies 12 scaled pixels along the body's rotated axis from its pivot, the
        // same point lean uses, so these shoulders match the ones apply will produce.
        Vector3f hips = rotation(model.body).transform(new Vector3f(0.0F, 12.0F * model.body.yScale, 0.0F)).add(model.body.x, model.body.y, model.body.z);
        Quaternionf lean = new Quaternionf().rotationX(pitch);
        // Each shoulder is rotated about the hips by the chosen pitch and then divided by 16 into
        // grip units.
        Vector3f leftShoulder = lean.transform(shoulder(model.leftArm, true, slim).sub(hips)).add(hips).div(16.0F);
        Vector3f rightShoulder = lean.transform(shoulder(model.rightArm, false, slim).sub(hips)).add(hips).div(16.0F);
        Contact l = contact(toModel, raft, 0, left, leftShoulder, weight * (1.0F - leftAction), motion, time);
        Contact r = contact(toModel, raft, 1, right, rightShoulder, weight * (1.0F - rightAction), motion, time);
        return new BoatPaddleAnimation.Frame(l.pose(), r.pose(), new Vec3(l.point()), new Vec3(r.point()), pitch, weight);
    }

    private record Contact(BoatPaddleAnimation.Pose pose, Vector3f point) {}

        /**
         * Finds where one paddle's handle should sit so the hand is 0.75 units from the shoulder,
         * and returns the paddle pose that puts its grip there.
         */
        private static Contact contact(Matrix4f hull, boolean raft, int side, BoatPaddleAnimation.Pose base, Vector3f shoulder, float weight,
                                    BoatPaddleAnimation.RiderMotion motion, double time) {
        // The handle runs from end (handle position -5, the paddleGrip point) to inner (-1). The
        // negated test also rejects a NaN length, and a degenerate handle keeps the authored pose.
        Vector3f end = grip(hull, raft, side, base, -5), inner = grip(hull, raft, side, base, -1), line = new Vector3f(inner).sub(end); float length = line.length(); if (!(length > 1.0E-6F)) return new Contact(base, end); line.div(length);
        // Solving |d + s·line| = 0.75 gives s² + 2·along·s + |d|² - 0.5625 = 0, and discriminant
        // is that quadratic's quarter-discriminant. The starting slide picks whichever endpoint's
        // distance is closer to 0.75.
        Vector3f d = new Vector3f(end).sub(shoulder); float along = d.dot(line), discriminant = along * along - (d.lengthSquared() - 0.5625F); float slide = Math.abs(end.distance(shoulder) - 0.75F) <= Math.abs(inner.distance(shoulder) - 0.75F) ? 0 : length;
        // When the sphere misses the handle line, this takes the point of the handle closest to
        // the shoulder.
        if (discriminant < 0) slide = Math.clamp(-along, 0.0F, length);
        // The smaller root lies nearer the end, so it is preferred. If neither root lies on the
        // handle, the endpoint chosen earlier stands.
        if (discriminant >= 0) { float a = -along - (float) Math.sqrt(discriminant), b = -along + (float) Math.sqrt(discriminant); if (a >= 0 && a <= length) slide = a; else if (b >= 0 && b <= length) slide = b; }
        // The slide is mapped back to a handle coordinate; for example, slide = length / 2 gives
        // -5 + 2 = -3.
        float handle = -5 + 4 * slide / length; if (motion != null) handle = motion.handle(side, handle, time);
        // The pivot is the paddle mount point before rotation. Turning the paddle keeps the grip
        // on a sphere about the pivot, so the target is where that sphere meets the shoulder's
        // reach sphere.
        Vector3f original = grip(hull, raft, side, base, handle), pivot = new Matrix4f(hull).translate(3 * PIXEL, (raft ? -4 : -5) * PIXEL, (side == 0 ? 9 : -9) * PIXEL).transformPosition(0, 0, 0, new Vector3f()); Vector3f target = sphereContact(pivot, original, shoulder, 0.75F);
        // The target is brought back into the paddle's own pixel frame by undoing the hull, the
        // scale, the mount offset and the fixed π/16 tilt, which leaves only yaw and pitch to
        // recover.
        if (target == null) return new Contact(base, original); Vector3f q = new Matrix4f(hull).invert().transformPosition(target).mul(16).sub(3, raft ? -4 : -5, side == 0 ? 9 : -9).rotateZ(-(float) Math.PI / 16);
        // The local point (0, 1, handle) under pitch p has y = cos p - handle·sin p = radius·cos(p
        // + offset), with radius = √(1 + handle²). That gives p = ±swing - offset, and nearest
        // keeps the solution closest to the authored pitch.
        float radius = q.length(), swing = (float) Math.acos(Math.clamp(q.y / Math.max(radius, 1.0E-6F), -1.0F, 1.0F)), offset = (float) Math.atan2(handle, 1), pitch = nearest(base.pitch(), swing - offset, -swing - offset);
        // out is the point's forward component after pitch, and yaw rotates it into x and z. When
        // out is near zero, yaw is undefined and the authored yaw is kept.
        float out = (float) Math.sin(pitch) + handle * (float) Math.cos(pitch), yaw = Math.abs(out) < 1.0E-6F ? base.yaw() : nearest(base.yaw(), (float) Math.atan2(q.x / out, q.z / out)), dx = pitch - base.pitch(), dy = yaw - base.yaw();
        // The change is capped at MAX_PADDLE_TURN and then scaled by weight. For example, a turn
        // of 0.8 at weight 1 gives a correction of 0.5, which moves the pose 0.4 radians.
        float turn = (float) Math.hypot(dx, dy), correction = weight * Math.min(1, MAX_PADDLE_TURN / Math.max(turn, 1.0E-6F)); BoatPaddleAnimation.Pose adjusted = new BoatPaddleAnimation.Pose(base.pitch() + dx * correction, base.yaw() + dy * correction);
        // The grip is recomputed from the adjusted pose so the point always matches the returned
        // pose, even when the correction stopped short of the target.
        return new Contact(adjusted, grip(hull, raft, side, adjusted, handle));
    }

    /**
     * Returns the point of the circle where a sphere of the given radius about the pivot meets the
     * reach sphere about the shoulder, choosing the point nearest original, or null when none
     * exists.
     */
    private static Vector3f sphereContact(Vector3f pivot, Vector3f original, Vector3f shoulder, float reach) {
        float radius = original.distance(pivot); Vector3f axis = new Vector3f(shoulder).sub(pivot); float distance = axis.length();
        // null is returned when the shoulder sits on the pivot, the spheres are too far apart, or
        // one sphere lies inside the other.
        if (distance < 1.0E-6F || distance > radius + reach || distance < Math.abs(radius - reach)) return null; axis.div(distance);
        // along is the distance from the pivot to the plane of the intersection circle. radial is
        // original with its part along the axis removed, which gives the direction toward the
        // nearest circle point.
        float along = (radius * radius - reach * reach + distance * distance) / (2 * distance); Vector3f radial = new Vector3f(original).sub(pivot); radial.fma(-radial.dot(axis), axis);
        // When original lies on the axis, every circle point is equally near, so there is no
        // direction to choose.
        if (radial.lengthSquared() < 1.0E-9F) return null; return radial.normalize((float) Math.sqrt(Math.max(0, radius * radius - along * along))).fma(along, axis).add(pivot);
    }

    /**
     * Wraps each difference into [-π, π] so the result stays continuous with to. For example, to =
     * 3.0 and angle = -3.0 give a delta of about 0.283 and return about 3.283.
     */
    private static float nearest(float to, float... angles) { float best = to, difference = Float.POSITIVE_INFINITY; for (float angle : angles) { float delta = (float) Math.IEEEremainder(angle - to, Math.TAU); if (Math.abs(delta) < difference) { difference = Math.abs(delta); best = to + delta; } } return best; }

    /**
     * This is paddleGrip with a free handle coordinate: the paddle-local point (0, 1, handle)
     * pixels is taken through the mount offset, the π/16 tilt, then yaw and pitch.
     */
    private static Vector3f grip(Matrix4f hull, boolean raft, int side, BoatPaddleAnimation.Pose pose, float handle) {
        return new Matrix4f(hull).translate(3 * PIXEL, (raft ? -4 : -5) * PIXEL, (side == 0 ? 9 : -9) * PIXEL)
                .rotateZYX((float) Math.PI / 16, pose.yaw(), pose.pitch()).transformPosition(0, PIXEL, handle * PIXEL, new Vector3f());
    }

    private static float fittedTorsoPitch(PlayerModel model, Vector3f leftGrip, Vector3f rightGrip,
                                          Vector3f leftInner, Vector3f rightInner, boolean slim,
                                          float leftRowing, float rightRowing) {
        Vector3f hips = rotation(model.body).transform(new Vector3f(0, 12 * model.body.yScale, 0)).add(model.body.x, model.body.y, model.body.z);
        // Every vector is expressed in pixels relative to the hips, because the fit rotates the
        // shoulders about the hips.
        float fitted = fitTorsoPitch(shoulder(model.leftArm, true, slim).sub(hips), shoulder(model.rightArm, false, slim).sub(hips),
                new Vector3f(leftGrip).mul(16).sub(hips), new Vector3f(rightGrip).mul(16).sub(hips),
                new Vector3f(leftInner).mul(16).sub(hips), new Vector3f(rightInner).mul(16).sub(hips),
                leftRowing, rightRowing);
        // Scaling by the larger rowing amount fades the lean out, so with neither side rowing the
        // pitch is 0.
        return fitted * Math.max(leftRowing, rightRowing);
    }

    private static void lean(PlayerModel model, float pitch) {
        Vector3f hips = rotation(model.body).transform(new Vector3f(0, 12 * model.body.yScale, 0)).add(model.body.x, model.body.y, model.body.z);
        Quaternionf lean = new Quaternionf().rotationX(pitch);
        // The head is moved with the lean but keeps its own angles.
        leanPart(model.body, hips, lean, true); leanPart(model.head, hips, lean, false);
        leanPart(model.leftArm, hips, lean, true); leanPart(model.rightArm, hips, lean, true);
    }

    private static float fitTorsoPitch(Vector3f leftShoulder, Vector3f rightShoulder, Vector3f leftGrip,
                                       Vector3f rightGrip, Vector3f leftInner, Vector3f rightInner,
                                       float leftRowing, float rightRowing) {
        // The search runs a 13-sample grid over the pitch range. best starts at upright pitch 0,
        // and a sample replaces it only when strictly cheaper, so ties stay upright.
        float low = -(float) Math.PI / 4, high = 0.61086524F, best = 0,
                cost = torsoCost(best, leftShoulder, rightShoulder, leftGrip, rightGrip, leftInner, rightInner, leftRowing, rightRowing);
        float step = (high - low) / 12;
        for (int i = 0; i <= 12; i++) {
            float pitch = low + i * step, candidate = torsoCost(pitch, leftShoulder, rightShoulder, leftGrip, rightGrip, leftInner, rightInner, leftRowing, rightRowing);
            if (candidate < cost) { cost = candidate; best = pitch; }
        }
        // The bracket narrows to one grid step on each side of the best sample, clamped to the
        // range.
        low = Math.max(low, best - step); high = Math.min(high, best + step);

        float golden = 0.618034F, left = high - golden * (high - low), right = low + golden * (high - low), leftCost = torsoCost(left, leftShoulder, rightShoulder, leftGrip, rightGrip, leftInner, rightInner, leftRowing, rightRowing), rightCost = torsoCost(right, leftShoulder, rightShoulder, leftGrip, rightGrip, leftInner, rightInner, leftRowing, rightRowing);
        // This is a golden-section search: each pass drops the worse side and shrinks the bracket
        // by about 0.618, so 8 passes leave roughly 2% of the bracket.
        for (int i = 0; i < 8; i++) if (leftCost < rightCost) { high = right; right = left; rightCost = leftCost; left = high - golden * (high - low); leftCost = torsoCost(left, leftShoulder, rightShoulder, leftGrip, rightGrip, leftInner, rightInner, leftRowing, rightRowing); } else { low = left; left = right; leftCost = rightCost; right = low + golden * (high - low); rightCost = torsoCost(right, leftShoulder, rightShoulder, leftGrip, rightGrip, leftInner, rightInner, leftRowing, rightRowing); }
        return (low + high) * 0.5F;
    }

    private static float torsoCost(float pitch, Vector3f leftShoulder, Vector3f rightShoulder,
                                   Vector3f leftGrip, Vector3f rightGrip,
                                   Vector3f leftInner, Vector3f rightInner,
                                   float leftRowing, float rightRowing) {
        float sin = (float) Math.sin(pitch), cos = (float) Math.cos(pitch);
        float left = leftRowing * armReachCost(leftShoulder, leftGrip, leftInner, sin, cos),
                right = rightRowing * armReachCost(rightShoulder, rightGrip, rightInner, sin, cos);
        // The worse arm dominates the cost, a quarter of the sum breaks near-ties, and the tiny
        // pitch² term favours less lean when costs are flat.
        return Math.max(left, right) + 0.25F * (left + right) + 0.002F * pitch * pitch;
    }

    /** Squared relative error between the arm length and the reach from the pitched shoulder to the inner-to-outer grip segment. */
    private static float armReachCost(Vector3f shoulder, Vector3f end, Vector3f inner, float sin, float cos) {
        // The shoulder, already relative to the hips, is rotated about X by the pitch, the same
        // rotation lean applies.
        float x = shoulder.x, y = shoulder.y * cos - shoulder.z * sin, z = shoulder.y * sin + shoulder.z * cos;
        float dx = inner.x - end.x, dy = inner.y - end.y, dz = inner.z - end.z, length = dx * dx + dy * dy + dz * dz;
        // t is the clamped projection of the shoulder onto the end-to-inner segment. A zero-length
        // segment falls back to the end.
        float t = length < 1.0E-8F ? 0 : Math.clamp(((x - end.x) * dx + (y - end.y) * dy + (z - end.z) * dz) / length, 0.0F, 1.0F);
        float ex = end.x + t * dx - x, ey = end.y + t * dy - y, ez = end.z + t * dz - z;
        float nearest = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        float farthest = Math.max(end.distance(x, y, z), inner.distance(x, y, z));
        // If even the nearest point is beyond 12 pixels, or even the farthest endpoint is within
        // 12, that distance is the error. Otherwise some point is exactly 12 away and the cost is
        // 0. For example, nearest = 15 gives error 0.25 and cost 0.0625.
        float target = nearest > 12 ? nearest : farthest < 12 ? farthest : 12;
        float error = target / 12 - 1;
        return error * error;
    }

    private static void leanPart(ModelPart part, Vector3f hips, Quaternionf lean, boolean rotate) {
        // The part's pivot is rotated about the hips.
        Vector3f position = lean.transform(new Vector3f(part.x, part.y, part.z).sub(hips)).add(hips);
        if (rotate) {
            // The lean is premultiplied, so it applies on top of the part's existing rotation.
            Vector3f angles = QuaternionAngles.zyx(new Quaternionf(lean).mul(rotation(part)));
            part.xRot = angles.x;
            part.yRot = angles.y;
            part.zRot = angles.z;
        }
        part.x = position.x;
        part.y = position.y;
        part.z = position.z;
    }

    /**
     * The part's Euler angles are applied in the order X, then Y, then Z.
     */
    private static Quaternionf rotation(ModelPart part) { return new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot); }

    private static Vector3f shoulder(ModelPart arm, boolean left, boolean slim) {
        // The shoulder point is (shoulderX, -2) in the arm's local frame, scaled by the arm's
        // scales, then rotated and moved to the arm's pivot.
        return rotation(arm).transform(new Vector3f(shoulderX(left, slim) * arm.xScale, -2 * arm.yScale, 0)).add(arm.x, arm.y, arm.z);
    }

    /** Builds the boat model transform from its relative position, yaw, hurt tilt and bubble wobble. */
    public static Matrix4f boatTransform(Vec3 relativePosition, float yaw, float hurt, float bubble) {
        // The model is lifted 0.375 units, and scale(-1, -1, 1) flips X and Y before the final
        // quarter turn.
        return new Matrix4f().translation((float) relativePosition.x, (float) relativePosition.y + 0.375F, (float) relativePosition.z)
                .rotateY((180 - yaw) * Mth.DEG_TO_RAD)
                .rotateX(hurt * Mth.DEG_TO_RAD)
                .rotate(new Quaternionf().setAngleAxis(bubble * Mth.DEG_TO_RAD, 1.0F, 0.0F, 1.0F))
                .scale(-1.0F, -1.0F, 1.0F)
                .rotateY((float) Math.PI * 0.5F);
    }

    /** Position of a paddle's grip point under the given boat transform and paddle pose. */
    public static Vector3f paddleGrip(Matrix4f boatTransform, boolean raft, int paddle, BoatPaddleAnimation.Pose pose) {
        return new Matrix4f(boatTransform)
                .translate(3 * PIXEL, (raft ? -4 : -5) * PIXEL, (paddle == 0 ? 9 : -9) * PIXEL)
                .rotateZYX((float) Math.PI / 16, pose.yaw(), pose.pitch())
                .transformPosition(0, PIXEL, -5 * PIXEL, new Vector3f());
    }

    /** Rotates and scale-compensates a vanilla arm so its hand point lands on the paddle grip. */
    public static void constrainArm(ModelPart arm, Vector3f target, boolean left, boolean slim) {
        float shoulderX = shoulderX(left, slim);
        // The target is in grip units and is multiplied by 16 into pixels to meet the shoulder.
        Vector3f shoulder = shoulder(arm, left, slim), direction = new Vector3f(target).mul(16).sub(shoulder);
        // A non-finite target, or one within 0.01 pixel of the shoulder, leaves the arm untouched.
        if (!direction.isFinite() || direction.lengthSquared() < 1.0E-4F) return;
        // The scale is the distance over the 12-pixel arm length. For example, 13.2 pixels gives
        // 1.1, which is clamped to 1.05, and 11.4 gives 0.95.
        float armScale = Mth.clamp(direction.length() / 12, MIN_ARM_SCALE, MAX_ARM_SCALE);
        // The arm's long axis is local +Y, so the rotation carries +Y onto the shoulder-to-target
        // direction.
        Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), direction.normalize());
        Vector3f angles = QuaternionAngles.zyx(rotation), shoulderOffset = rotation.transform(new Vector3f(shoulderX, -2 * armScale, 0));
        // The pivot is placed so the rotated, rescaled shoulder offset lands back on the original
        // shoulder point, which keeps the shoulder fixed while the arm turns.
        arm.x = shoulder.x - shoulderOffset.x;
        arm.y = shoulder.y - shoulderOffset.y;
        arm.z = shoulder.z - shoulderOffset.z;
        arm.xRot = angles.x;
        arm.yRot = angles.y;
        arm.zRot = angles.z;
        // Only yScale changes, so the arm stretches along its length and not across it.
        arm.yScale = armScale;
    }

    /** Sideways offset from the arm pivot to the shoulder point; mirrored per side and halved for slim arms. */
    public static float shoulderX(boolean left, boolean slim) {
        // For example, a slim left arm gives 0.5 and a regular right arm gives -1.
        return (left ? 1 : -1) * (slim ? 0.5F : 1.0F);
    }
}
