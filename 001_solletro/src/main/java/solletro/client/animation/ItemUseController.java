/*
 * Drives per-hand item animations. On each tick, both hand channels decide whether to play a
 * "use_item" clip, a "pose" clip or nothing for their held stack. At render time, apply layers
 * both channels' sampled poses onto a base pose. A smoothed movement factor derived from
 * horizontal speed is shared by both channels and interpolated by partial tick. tick must run
 * before apply can return anything but the base pose, and clear resets both channels and the
 * movement factor.
 */
package solletro.client.animation;

import net.minecraft.world.item.ItemStack;

final class ItemUseController {
    private final Channel main = new Channel();
    private final Channel off = new Channel();
    private net.minecraft.world.InteractionHand usedHand = net.minecraft.world.InteractionHand.MAIN_HAND;
    private boolean handsOnly;
    private float movement;
    private float previousMovement;

    /**
     * A stack qualifies only when it is non-empty, has a blank sequence behavior, has a "use_item"
     * binding and resolves a handed "use_item" clip for this side. Stacks failing any check get no
     * clip from a channel.
     */
    static boolean handles(AnimationLibrary library, ItemStack stack, boolean left) {
        return !stack.isEmpty()
                && ItemSequenceController.behavior(library, stack).isBlank()
                && library.hasItemBinding(stack, "use_item")
                && library.handedClipFor(stack, "use_item", left).clip() != null;
    }

    void tick(ItemSequenceController.Input input, AnimationLibrary library,
            boolean passiveAllowed, boolean useAllowed, boolean handsOnly) {
        tick(input, library, passiveAllowed, useAllowed, handsOnly, 0.0F);
    }

    void tick(ItemSequenceController.Input input, AnimationLibrary library,
            boolean passiveAllowed, boolean useAllowed, boolean handsOnly, float horizontalSpeed) {
        // The previous value is kept so apply can interpolate between the last two ticks by
        // partial tick.
        previousMovement = movement;
        // Maps speed 0.001..0.008 onto 0..1. For example, a speed of 0.0045 gives 0.5, and
        // anything at or below 0.001 gives 0.
        float targetMovement = Math.max(0.0F, Math.min(1.0F, (horizontalSpeed - 0.001F) / 0.007F));
        // Equivalent to t*t*(3-2t) smoothstep easing: 0.5 stays 0.5, and 0.25 becomes 0.15625.
        targetMovement *= targetMovement * (3.0F - 2.0F * targetMovement);
        // Closes 40% of the remaining gap each tick, so a jump from 0 to 1 reads 0.4, then 0.64.
        movement += (targetMovement - movement) * 0.4F;
        usedHand = input.usedHand();
        this.handsOnly = handsOnly;
        boolean leftPreferred = input.mainArm() == net.minecraft.world.entity.HumanoidArm.LEFT;
        // Counts as using only when the stack being used matches what the used hand holds, so a
        // use of a different item does not trigger this hand's clip.
        boolean usingHand = input.using() && ItemStack.isSameItem(input.usingStack(), input.item(usedHand));
        main.tick(input.main(), leftPreferred, usingHand && usedHand == net.minecraft.world.InteractionHand.MAIN_HAND, library, passiveAllowed, useAllowed);
        // The off hand gets the opposite side from the main arm, so a left-main-arm player samples
        // right-side clips for the off hand.
        off.tick(input.off(), !leftPreferred, usingHand && usedHand == net.minecraft.world.InteractionHand.OFF_HAND, library, passiveAllowed, useAllowed);
    }

    AnimationLibrary.Pose apply(AnimationLibrary.Pose base, String bone, float partial) {
        // In hands-only mode, every bone except those ending "_arm" or "_item" keeps the base
        // pose.
        if (handsOnly && !bone.endsWith("_arm") && !bone.endsWith("_item")) return base;
        // The used hand's channel is applied last, so its pose layers over the other hand's
        // result.
        Channel first = usedHand == net.minecraft.world.InteractionHand.MAIN_HAND ? off : main;
        Channel last = usedHand == net.minecraft.world.InteractionHand.MAIN_HAND ? main : off;
        float moving = previousMovement + (movement - previousMovement) * partial;
        return last.apply(first.apply(base, bone, partial, moving), bone, partial, moving);
    }

    void clear() {
        main.clear();
        off.clear();
        previousMovement = 0.0F;
        movement = 0.0F;
    }

    /**
     * True when a left-side request resolved a clip not named "_left". That right-side clip is
     * then played mirrored.
     */
    static boolean mirrorFallback(AnimationLibrary.Clip clip, boolean left) {
        return clip != null && left && !clip.name().endsWith("_left");
    }

    /**
     * Swaps the left_/right_ prefix so a mirrored clip reads the opposite limb's track. Bones
     * without a prefix are sampled unchanged.
     */
    static String sampledBone(String bone, boolean mirror) {
        if (!mirror) return bone;
        if (bone.startsWith("left_")) return "right_" + bone.substring("left_".length());
        if (bone.startsWith("right_")) return "left_" + bone.substring("right_".length());
        return bone;
    }

    static ClipSequencePlayer.Sample sample(ClipSequencePlayer playback, String bone, float partial, boolean mirror) {
        ClipSequencePlayer.Sample sample = playback.sample(sampledBone(bone, mirror), partial);
        // Zero-weight samples contribute nothing, so they skip the mirroring work.
        if (!mirror || sample.weight() <= 0.0F) return sample;
        AnimationLibrary.Pose pose = sample.pose();
        // Mirrors across the X axis by negating X position and negating Y and Z rotation. Scale is
        // unchanged.
        return new ClipSequencePlayer.Sample(new AnimationLibrary.Pose(
                new org.joml.Vector3f(-pose.position().x, pose.position().y, pose.position().z),
                new org.joml.Vector3f(pose.rotation().x, -pose.rotation().y, -pose.rotation().z),
                new org.joml.Vector3f(pose.scale())), sample.weight(), sample.baseRetain(), sample.legacyRetainWeight());
    }

    private static final class Channel {
        private final ClipSequencePlayer playback = new ClipSequencePlayer();
        private ItemStack owner = ItemStack.EMPTY;
        private String action = "";
        private boolean mirror;
        private float retain;
        private float movingLegsInfluence;

        void tick(ItemStack stack, boolean left, boolean using, AnimationLibrary library,
                boolean passiveAllowed, boolean useAllowed) {
            // The next action is "use_item" while using and use is allowed, or "pose" while not
            // using and passive is allowed. Otherwise it is empty.
            String next = handles(library, stack, left)
                    ? (using ? (useAllowed ? "use_item" : "")
                    : (passiveAllowed ? "pose" : "")) : "";
            var clip = next.isEmpty() ? null : library.handedClipFor(stack, next, left).clip();
            // If the action resolves no clip, it collapses to empty so the state compare below
            // treats it as stopping.
            if (clip == null) next = "";
            boolean nextMirror = mirrorFallback(clip, left);
            // A mirror flip with a new clip clears playback, so no transition blends from a pose
            // sampled on the other side.
            if (nextMirror != mirror && clip != null) playback.clear();
            // Playback restarts only when the item, action or clip changes, so holding the same
            // use across ticks continues the clip.
            if (!ItemStack.isSameItem(owner, stack) || !action.equals(next) || playback.clip() != clip) {
                if (clip == null) {
                    // Fades out over 0.12 seconds. owner and mirror keep their old values until
                    // the next clip starts.
                    playback.stop(0.12F);
                } else {
                    // A copy, so the comparison on later ticks is against the stack as it was when
                    // this clip began.
                    owner = stack.copy();
                    mirror = nextMirror;
                    retain = library.numericSetting(stack, next, "locomotion_retain", 0.0F);
                    movingLegsInfluence = Math.max(0.0F, Math.min(1.0F, library.numericSetting(stack, next, "moving_legs_influence", 0.0F)));
                    playback.play(clip, library.overlaysFor(stack, next, left, clip), clip.loop(),
                            library.numericSetting(stack, next, "transition_seconds", 0.12F), false,
                            library.basePoseRetention(stack, next), mirror ? !left : left);
                }
                action = next;
            }
            // Advances 0.05 seconds per tick.
            playback.tick(0.05F);
        }

        AnimationLibrary.Pose apply(AnimationLibrary.Pose base, String bone, float partial, float moving) {
            var sample = sample(playback, bone, partial, mirror);
            sample = ItemSequenceController.withMovingLegs(sample, bone, moving, movingLegsInfluence);
            return ClipSequencePlayer.compose(base, sample, retain);
        }

        void clear() {
            playback.clear();
            owner = ItemStack.EMPTY;
            action = "";
            mirror = false;
        }
    }
}
