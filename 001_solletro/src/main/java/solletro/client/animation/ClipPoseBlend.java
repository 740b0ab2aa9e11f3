/*
 * Plays one clip with its exclusive overlays merged in and its additive overlays kept apart, and
 * cross-fades from the previous playback to each new one through a MovingPoseBlend. Callers start
 * a clip, then on each tick pass the elapsed seconds along with their own previous time, time and
 * rate. Bones prefixed with "carry:" are sampled from copies with the local arm tracks removed.
 */
package solletro.client.animation;

import java.util.List;
import java.util.Map;

final class ClipPoseBlend {
    private final MovingPoseBlend<AnimationLibrary.Pose> blend = new MovingPoseBlend<>(
            AnimationLibrary.Pose::identity, ClipSequencePlayer::mix);
    private Playback target;

    void start(AnimationLibrary.Clip clip, float time, float rate, boolean looping, float duration) {
        start(clip, time, rate, looping, duration, List.of());
    }

    void start(AnimationLibrary.Clip clip, float time, float rate, boolean looping, float duration,
            List<AnimationLibrary.ResolvedOverlay> overlays) {
        if (clip == null) {
            return;
        }
        Playback next = new Playback(ClipSequencePlayer.mergeExclusiveTracks(clip, overlays),
                time, rate, looping, overlays.stream()
                .filter(overlay -> overlay.mode() == ItemAnimationBindings.OverlayMode.ADDITIVE).toList());
        // With no earlier playback, as after construction or clear, there is nothing to fade from,
        // so the blend switches at once with a zero duration.
        blend.retarget(next, target == null ? 0.0F : duration);
        target = next;
    }

    void tick(float seconds, float previousTime, float time, float rate) {
        blend.tick(seconds);
        if (target != null) {
            // These caller-supplied values overwrite whatever blend.tick advanced for the newest
            // playback, so that playback follows the caller's clock.
            target.previousTime = previousTime;
            target.time = time;
            target.rate = rate;
        }
    }

    AnimationLibrary.Pose sample(String bone, float partialTick) {
        return blend.sample(bone, partialTick);
    }

    AnimationLibrary.Pose sampleCarry(String bone, float partialTick) {
        return blend.sample("carry:" + bone, partialTick);
    }

    void clear() {
        target = null;
        blend.clear();
    }

    private static final class Playback implements MovingPoseBlend.Source<AnimationLibrary.Pose> {
        private final AnimationLibrary.Clip clip;
        private final boolean loop;
        private final AnimationLibrary.Clip carryClip;
        private final List<AnimationLibrary.ResolvedOverlay> carryOverlays;
        private final List<AnimationLibrary.ResolvedOverlay> overlays;
        private float previousTime;
        private float time;
        private float rate;

        Playback(AnimationLibrary.Clip clip, float time, float rate, boolean loop,
                List<AnimationLibrary.ResolvedOverlay> overlays) {
            this.clip = clip;
            this.time = time;
            previousTime = time;
            this.rate = rate;
            this.loop = loop;
            this.overlays = overlays;
            carryClip = clip.withoutLocalArms();
            carryOverlays = overlays.stream().map(overlay -> new AnimationLibrary.ResolvedOverlay(
                    overlay.clip().withoutLocalArms(), overlay.mode(), overlay.bones())).toList();
        }

        public AnimationLibrary.Pose sample(String bone, float partialTick) {
            // For a looping clip the double modulo folds negative times into [0, length). For
            // example, -0.5 with length 2 becomes 1.5. The 0.0001 floor keeps the divisor above
            // zero.
            float sampleTime = previousTime + (time - previousTime) * partialTick;
            if (loop) {
                float length = Math.max(0.0001F, clip.length());
                sampleTime = (sampleTime % length + length) % length;
            }
            boolean carry = bone.startsWith("carry:");
            if (carry) {
                // Removes the six-character "carry:" prefix that sampleCarry adds.
                bone = bone.substring(6);
            }
            // Overlays get the unwrapped interpolated time, while the clip uses the wrapped one.
            return ClipSequencePlayer.current(carry ? carryClip : clip, carry ? carryOverlays : overlays,
                    loop, Map.of(), bone, sampleTime, previousTime + (time - previousTime) * partialTick).pose();
        }

        public void tick(float seconds) {
            // Committing first makes previousTime hold the start of this step, which sample
            // interpolates from.
            commit();
            time += seconds * rate;
        }

        public void commit() {
            previousTime = time;
        }
    }
}
