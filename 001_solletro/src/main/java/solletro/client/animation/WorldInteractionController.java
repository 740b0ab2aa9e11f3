package solletro.client.animation;

import net.minecraft.world.item.ItemStack;

/** Plays the gesture for interacting with the world. */
final class WorldInteractionController {
    private final ClipSequencePlayer playback = new ClipSequencePlayer();

    void trigger(AnimationLibrary library, ItemStack stack, boolean left) {
        // Tries interact, then useitem, then the empty-hand attack clip; nothing plays if all are
        // missing. Overlays always come from the stack's interact entry.
        var clip = library.handedClipFor(stack, "interact", left).clip();
        if (clip == null) clip = library.handedClipFor(stack, "useitem", left).clip();
        if (clip == null) clip = library.handedClipFor(ItemStack.EMPTY, "attack", left).clip();
        if (clip != null) {
            playback.play(clip, library.overlaysFor(stack, "interact", left),
                    false, 0.08f);
        }
    }

    void tick(boolean allowed) {
        // Fade out once no longer allowed or finished.
        if (!allowed || playback.finished()) playback.stop(0.08f);
        // Advances a fixed 0.05 s per call, one 20 Hz tick.
        playback.tick(0.05f);
    }

    ClipSequencePlayer.Sample sample(String bone, float partialTick) {
        // Root and legs are never driven by this gesture.
        if (bone.equals("root") || bone.equals("left_leg") || bone.equals("right_leg")) {
            return ClipSequencePlayer.Sample.empty();
        }
        var sample = playback.sample(bone, partialTick);
        // Without an item track, the item takes an identity pose at the arm's weight.
        if (sample.weight() <= 1.0e-5f && (bone.equals("right_item") || bone.equals("left_item"))) {
            var arm = playback.sample(bone.equals("right_item") ? "right_arm" : "left_arm", partialTick);
            return new ClipSequencePlayer.Sample(AnimationLibrary.Pose.identity(), arm.weight());
        }
        return sample;
    }

    /** Stops playback immediately. */
    void clear() {
        playback.clear();
    }

    boolean active() {
        return playback.active();
    }
}
