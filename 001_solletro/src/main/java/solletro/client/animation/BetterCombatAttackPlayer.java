/*
 * Holds one resolved attack and maps game ticks onto its clip. `start` records the timing,
 * `update` drops the attack once the native animation has ended, and `sampleTime` stretches the
 * clip so its impact time lands on the impact tick. `sample` layers overlay clips over the base
 * clip for each bone, and `apply` writes the result into the player model parts, blends it with
 * the existing pose using the locomotion retain value, and adds back the camera head turn.
 * `revision` grows on each `start`, so callers can tell when a new attack has begun.
 */
package solletro.client.animation;

import java.util.ArrayList;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import solletro.client.PlayerPoseState;
import solletro.client.render.PlayerModelRoot;

/** Plays one resolved Better Combat attack without any decision about timing, recovery, or hitboxes. */
public final class BetterCombatAttackPlayer {
    /**
     * Null when no attack is playing or when the timing given to `start` was invalid.
     */
    private BetterCombatAnimations.Resolved attack;
    private float startedTick, durationTicks, impactTicks;
    private long revision;

    public void start(BetterCombatAnimations.Resolved next, float tick, float lengthTicks, float upswing) {
        revision++;
        // Invalid timing still bumps the revision and records the timing, but leaves the player
        // inactive.
        attack = validTiming(lengthTicks, upswing) ? next : null;
        startedTick = tick;
        durationTicks = lengthTicks;
        // The upswing share of the attack length marks the impact tick, at least one tick in.
        impactTicks = Math.max(1, Math.round(lengthTicks * upswing));
    }

    /** Timing is usable only for a positive finite length and an upswing strictly between 0 and 1. */
    public static boolean validTiming(float lengthTicks, float upswing) {
        return Float.isFinite(lengthTicks) && lengthTicks > 0 && Float.isFinite(upswing) && upswing > 0 && upswing < 1;
    }

    public void stop() {
        attack = null;
    }

    public void update(boolean nativeActive, float tick) {
        // Once the native attack animation has ended, drop the attack after a one-tick grace period
        // so a stale pose cannot keep contributing.
        if (attack != null && !nativeActive && tick - startedTick >= 1) stop();
    }

    public long revision() {
        return revision;
    }

    public float startedTick() {
        return startedTick;
    }

    public boolean active() {
        return attack != null;
    }

    public float transitionSeconds() {
        // Ticks divided by 20 give seconds, so an impact at 5 ticks caps the transition at 0.25 s.
        // When no attack is active the result is 0.18.
        float blockedBy = impactTicks / 20f; // never arrive after the impact tick
        return attack == null ? 0.18f : Math.min(attack.transitionSeconds(), blockedBy);
    }

    /**
     * Piecewise linear: clip time runs from 0 to impactTime over the impact ticks, then to the
     * clip length over the remaining ticks, and is held at the end. With impact at 5 of 12 ticks,
     * impactTime 0.3 and length 0.6, tick 2.5 gives 0.15 and tick 8.5 gives 0.45.
     */
    public float sampleTime(float tick) {
        if (attack == null) return 0;
        float elapsed = Math.max(0, tick - startedTick);
        if (elapsed <= impactTicks) return attack.impactTime() * elapsed / impactTicks; // upswing
        // The floor avoids division by zero when the impact tick reaches the duration, as in a
        // 1-tick attack.
        float recovery = Math.max(0.0001f, durationTicks - impactTicks);
        return Mth.lerp(Mth.clamp((elapsed - impactTicks) / recovery, 0, 1), attack.impactTime(), attack.clip().length());
    }

    /**
     * Overlays are applied in order. Additive mode adds position and rotation and combines scale
     * as a+b-1, so two unit scales stay 1. Override replaces the pose, and exclusive replaces it
     * and skips all later overlays. The returned weight is 1 whenever the bone is owned.
     */
    ClipSequencePlayer.Sample sample(String bone, float tick) {
        if (attack == null) return ClipSequencePlayer.Sample.empty();
        float time = sampleTime(tick), weight = 1;
        AnimationLibrary.Pose pose = attack.clip().sampleOnce(bone, time);
        boolean owns = owns(attack.clip(), bone);
        for (var overlay : attack.overlays()) {
            if (!overlay.appliesTo(bone) || !owns(overlay.clip(), bone)) continue;             // overlay must cover this bone
            if (bone.endsWith("_item") && !overlay.bones().contains(bone)) continue;          // `_item` needs an explicit overlay
            owns = true;
            AnimationLibrary.Pose subordinate = overlay.clip().sampleOnce(bone, time);
            if (overlay.mode() == ItemAnimationBindings.OverlayMode.ADDITIVE) {
                pose = new AnimationLibrary.Pose(new Vector3f(pose.position()).add(subordinate.position()),
                        new Vector3f(pose.rotation()).add(subordinate.rotation()),
                        new Vector3f(pose.scale()).add(subordinate.scale()).sub(1, 1, 1));
            } else pose = subordinate;
            if (overlay.mode() == ItemAnimationBindings.OverlayMode.EXCLUSIVE) break;
        }
        return owns ? new ClipSequencePlayer.Sample(pose, weight) : ClipSequencePlayer.Sample.empty();
    }

    /**
     * A `waist` track also makes the clip own `body`, `head` and any bone ending in `_arm`.
     */
    private static boolean owns(AnimationLibrary.Clip clip, String bone) {
        return clip.bones().containsKey(bone) || clip.bones().containsKey("waist")
                && (bone.equals("body") || bone.equals("head") || bone.endsWith("_arm"));
    }

    public void apply(PlayerModel model, PlayerPoseState state, float tick) {
        if (attack == null) return;
        apply(PlayerModelRoot.root(model), "root", tick);
        boolean head = apply(model.head, "head", tick);
        apply(model.body, "body", tick);
        apply(model.rightArm, "right_arm", tick);
        apply(model.leftArm, "left_arm", tick);
        apply(model.rightLeg, "right_leg", tick);
        apply(model.leftLeg, "left_leg", tick);
        // The camera look is added only when the head was actually written.
        if (!head || state == null) return;
        // A retain of 0 adds the full clamped camera angle and a retain of 1 adds none. Yaw is
        // clamped to ±85 degrees and pitch to ±80.
        float retain = 1 - attack.locomotionRetain();
        model.head.yRot += (float) Math.toRadians(Mth.clamp(state.yRot, -85, 85)) * retain;
        model.head.xRot += (float) Math.toRadians(Mth.clamp(state.xRot, -80, 80)) * retain;
    }

    private boolean apply(ModelPart part, String bone, float tick) {
        var sampled = sample(bone, tick);
        float weight = sampled.weight();
        if (weight == 0) return false;
        PartPose bind = part.getInitialPose();
        // Converts the part's current offset from its bind pose into clip space: y is negated and
        // radians become degrees (57.29578 is 180/π).
        AnimationLibrary.Pose base = new AnimationLibrary.Pose(
                new Vector3f(part.x - bind.x, bind.y - part.y, part.z - bind.z),
                new Vector3f(part.xRot - bind.xRot, part.yRot - bind.yRot, part.zRot - bind.zRot).mul(57.29578F),
                new Vector3f(part.xScale, part.yScale, part.zScale));
        var result = ClipSequencePlayer.compose(base, sampled, attack.locomotionRetain());
        // Reverses the same conversion: y is negated again and degrees go back to radians.
        part.x = bind.x + result.position().x;
        part.y = bind.y - result.position().y;
        part.z = bind.z + result.position().z;
        part.xRot = bind.xRot + (float) Math.toRadians(result.rotation().x);
        part.yRot = bind.yRot + (float) Math.toRadians(result.rotation().y);
        part.zRot = bind.zRot + (float) Math.toRadians(result.rotation().z);
        part.xScale = result.scale().x;
        part.yScale = result.scale().y;
        part.zScale = result.scale().z;
        return true;
    }

    /** Captures the pose of every model part this attack owns and returns a task that restores it. */
    public Runnable preserveOwnedPose(PlayerModel<?> model, float tick) {
        // Uses the same nonzero-weight test as `apply`, so exactly the parts `apply` would
        // overwrite are captured.
        ModelPart[] parts = {PlayerModelRoot.root(model), model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        String[] bones = {"root", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
        var restore = new ArrayList<Runnable>();
        for (int i = 0; i < parts.length; i++) if (sample(bones[i], tick).weight() != 0) {
            ModelPart part = parts[i];
            var pose = CombatAnimationHandoff.Transform.capture(part);
            restore.add(() -> pose.apply(part));
        }
        return () -> restore.forEach(Runnable::run);
    }

    public LocomotionController.ItemPose itemPose(String bone, float tick) {
        var sample = sample(bone, tick);
        // Bones the attack does not own get the identity pose.
        var pose = sample.weight() == 0 ? AnimationLibrary.Pose.identity() : sample.pose();
        return new LocomotionController.ItemPose(pose.position(), pose.rotation(), pose.scale());
    }
}
