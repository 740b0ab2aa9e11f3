/*
 * Turns shield hit and break events into reaction clips. queue records at most one pending
 * reaction. The next tick resolves a clip and plays it, then always clears the pending state, and
 * apply layers the playing reaction onto an authored pose.
 */
package solletro.client.animation;

import java.util.Map;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

final class ShieldReactionController {
    /**
     * Retention of 1 for all eight listed bones, used when the clip's "additive" setting is above
     * 0.5.
     */
    private static final BasePoseRetention ADDITIVE = new BasePoseRetention(Map.of(
            "root", 1F, "waist", 1F, "body", 1F, "head", 1F,
            "left_arm", 1F, "right_arm", 1F, "left_leg", 1F, "right_leg", 1F));

    private final ClipSequencePlayer playback = new ClipSequencePlayer();
    private boolean pending;
    private boolean pendingBreak;
    private boolean mirror;
    private boolean breaking;
    private ItemStack pendingStack = ItemStack.EMPTY;
    private boolean pendingLeft;

    void queue(ItemStack stack, HumanoidArm activeArm, boolean broken) {
        // A pending break is never replaced by a hit, but a break replaces any pending event;
        // empty stacks are ignored.
        if (!stack.isEmpty() && (!pending || !pendingBreak || broken)) {
            pending = true;
            pendingBreak = broken;
            pendingStack = stack.copy();
            pendingLeft = activeArm == HumanoidArm.LEFT;
        }
    }

    void tick(AnimationLibrary library) {
        if (pending) {
            String type = pendingBreak ? "shield_break" : "shield_hit";
            AnimationLibrary.Clip clip = library.handedClipFor(pendingStack, type, pendingLeft).clip();
            // A hit does not interrupt a break that is still playing, while a new break always
            // starts.
            if (clip != null && (pendingBreak || !breaking || !playback.active())) {
                mirror = ItemUseController.mirrorFallback(clip, pendingLeft);
                breaking = pendingBreak;
                playback.play(clip, library.overlaysFor(pendingStack, type, pendingLeft, clip),
                        false, library.numericSetting(pendingStack, type, "transition_seconds", 0.06F),
                        false, library.numericSetting(pendingStack, type, "additive", 0F) > 0.5F
                                ? ADDITIVE : BasePoseRetention.EMPTY, pendingLeft);
            }
            // The pending event is cleared even when no clip was found, so a missing clip drops
            // the event.
            pendingBreak = false;
            pending = false;
            pendingStack = ItemStack.EMPTY;
        }
        if (playback.finished()) playback.stop(0.12F);
        playback.tick(0.05F);
        // Once playback is no longer active, hits may start again.
        if (!playback.active()) breaking = false;
    }

    AnimationLibrary.Pose apply(AnimationLibrary.Pose authoredPose, String bone, float partial) {
        // The reaction sample is composed over the authored pose, with the playback mirrored when
        // the chosen clip needed it.
        return ClipSequencePlayer.compose(authoredPose,
                ItemUseController.sample(playback, bone, partial, mirror), 0);
    }

    void clear() {
        playback.clear();
        breaking = false;
        pendingBreak = false;
        pending = false;
        pendingStack = ItemStack.EMPTY;
    }
}
