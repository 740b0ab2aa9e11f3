/*
 * Sequences skeletal clips. play switches to a new clip, merging its exclusive overlays into the
 * clip and keeping additive ones separate, then cross-fades from the previous playback through a
 * MovingPoseBlend of weighted Samples. Each Playback samples a bone by layering clip, additive
 * overlays and an optional base clip's final frame. Bones that no layer drives fall back to poses
 * held from before the switch. tracks and directTracks record the driven bones; tick advances the
 * blend and, once it settles, rebuilds them from the live playback alone. The static pose helpers
 * are also used by ClipPoseBlend and CombatAnimationHandoff.
 */
package solletro.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class ClipSequencePlayer {
    private AnimationLibrary.Clip clip;
    private AnimationLibrary.Clip base;

    /**
     * retention(scale) is baseRetain + legacyRetainWeight * scale. The two-argument constructor
     * (0, 1) therefore retains by the caller's scale alone, and the three-argument one fixes
     * retention at baseRetain.
     */
    record Sample(AnimationLibrary.Pose pose, float weight, float baseRetain, float legacyRetainWeight) {
        Sample(AnimationLibrary.Pose pose, float weight) {
            this(pose, weight, 0.0F, 1.0F);
        }

        Sample(AnimationLibrary.Pose pose, float weight, float baseRetain) {
            this(pose, weight, baseRetain, 0.0F);
        }

        static Sample empty() {
            // Zero weight makes mixSamples treat this sample as contributing nothing.
            return new Sample(AnimationLibrary.Pose.identity(), 0.0F);
        }

        Sample withWeight(float value) {
            return new Sample(pose, value, baseRetain, legacyRetainWeight);
        }

        float retention(float scale) {
            return baseRetain + legacyRetainWeight * scale;
        }
    }

    /**
     * Holds only the additive overlays; exclusive ones are already merged into clip.
     */
    private List<AnimationLibrary.ResolvedOverlay> overlays = List.of();
    /**
     * Holds bones driven by any playback still in the blend, including held bones; play snapshots
     * exactly these when retaining.
     */
    private final Set<String> tracks = new HashSet<>();
    /**
     * Holds bones named directly by a clip, overlay or base, without the waist expansion;
     * hasDirectTrack reads this set.
     */
    private final Set<String> directTracks = new HashSet<>();
    private float duration = 0.16F;
    private Playback current;
    private final MovingPoseBlend<Sample> blend = new MovingPoseBlend<>(
            Sample::empty, ClipSequencePlayer::mixSamples);

    void play(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean loop, float duration) {
        play(clip, overlays, loop, duration, false);
    }

    void play(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean loop, float duration, boolean retainMissingTracks) {
        play(clip, overlays, loop, duration, retainMissingTracks, BasePoseRetention.EMPTY, false);
    }

    void play(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean loop, float duration, boolean retainMissingTracks,
            BasePoseRetention retention, boolean left) {
        play(clip, overlays, loop, duration, retainMissingTracks, retention, left, null);
    }

    void play(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean loop, float duration, boolean retainMissingTracks,
            BasePoseRetention retention, boolean left, AnimationLibrary.Clip base) {
        // Snapshot the current samples of all tracked bones so bones the next clip does not drive
        // keep their last pose.
        Map<String, Sample> held = new HashMap<>();
        // Sampling the blend at partialTick 1.0 captures the mix as it stands, even
        // mid-transition. That mix becomes the fallback for bones the new clip leaves undriven.
        if (retainMissingTracks) {
            for (String bone : tracks) {
                held.put(bone, sample(bone, 1.0F));
            }
        }
        this.clip = clip;
        List<AnimationLibrary.ResolvedOverlay> additive = new ArrayList<>();
        // Overlays only matter alongside a clip; stopping with a null clip drops them.
        if (clip != null && overlays != null && !overlays.isEmpty()) {
            for (AnimationLibrary.ResolvedOverlay overlay : overlays) {
                if (overlay.mode() == ItemAnimationBindings.OverlayMode.ADDITIVE) {
                    additive.add(overlay);
                }
            }
            this.clip = mergeExclusiveTracks(clip, overlays);
        }
        this.overlays = List.copyOf(additive);
        this.base = clip == null ? null : base;
        // Negative durations clamp to 0, and NaN or infinite ones fall back to 0.16 seconds.
        this.duration = Float.isFinite(duration) ? Math.max(0.0F, duration) : 0.16F;
        current = new Playback(this.clip, this.overlays, loop, Map.copyOf(held),
                retention, left, this.base);
        // addTracks only adds, so bones of the retiring playback stay tracked until tick sees the
        // blend settle.
        blend.retarget(current, this.duration);
        if (this.clip != null) {
            addTracks(this.clip);
        }
        for (AnimationLibrary.ResolvedOverlay overlay : this.overlays) {
            addTracks(overlay.clip());
        }
        if (base != null) {
            addTracks(base);
        }
    }

    private void addTracks(AnimationLibrary.Clip source) {
        directTracks.addAll(source.bones().keySet());
        tracks.addAll(source.bones().keySet());
        // A waist track also drives body, head and both arms.
        if (source.bones().containsKey("waist")) {
            tracks.addAll(List.of("body", "head", "left_arm", "right_arm"));
        }
    }

    void tick(float seconds) {
        blend.tick(seconds);
        // Once the transition has settled, drop tracks only the retired playback used.
        if (!blend.transitioning()) {
            // Held keys are re-added so retained bones stay tracked for the next snapshot.
            tracks.clear();
            directTracks.clear();
            if (current != null) {
                tracks.addAll(current.held.keySet());
            }
            if (clip != null) {
                addTracks(clip);
            }
            for (AnimationLibrary.ResolvedOverlay overlay : overlays) {
                addTracks(overlay.clip());
            }
            if (base != null) {
                addTracks(base);
            }
        }
    }

    void seek(float time) {
        if (clip != null) {
            // Clamps to [0, length]. previousTime is left as is, so renderTime interpolates across
            // the jump until the next tick commits.
            current.time = Math.max(0.0F, Math.min(time, clip.length()));
        }
    }

    void setPlaybackRate(float rate) {
        if (current != null) {
            // A negative rate pauses playback (0), and a non-finite rate resets to 1.
            current.rate = Float.isFinite(rate) ? Math.max(0.0F, rate) : 1.0F;
        }
    }

    float renderTime(float partialTick) {
        return current == null ? 0.0F
                : current.previousTime + (current.time - current.previousTime) * partialTick;
    }

    void holdLastFrame() {
        if (clip != null) {
            // Setting both times makes renderTime return the clip length for any partialTick.
            current.previousTime = current.time = clip.length();
        }
    }

    boolean finished() {
        // A stopped player counts as finished, and a looping clip never does.
        return clip == null || !current.looping && current.time >= clip.length();
    }

    float progress() {
        // The result is not clamped. For example, a one-shot clip at time 2.4 with length 2
        // reports 1.2.
        return clip == null ? 1.0F : current.time / Math.max(0.001F, clip.length());
    }

    boolean active() {
        // Stays true while the fade to an empty playback after stop is still running.
        return clip != null || blend.transitioning();
    }

    AnimationLibrary.Clip clip() {
        return clip;
    }

    boolean hasDirectTrack(String bone) {
        return directTracks.contains(bone);
    }

    void stop(float duration) {
        if (clip != null) {
            // Fades to a null clip without retention, so every bone blends toward Sample.empty's
            // zero weight.
            play(null, List.of(), false, duration);
        }
    }

    void clear() {
        clip = null;
        base = null;
        current = null;
        overlays = List.of();
        tracks.clear();
        directTracks.clear();
        blend.clear();
    }

    Sample sample(String bone, float partialTick) {
        return blend.sample(bone, partialTick);
    }

    static Sample mixSamples(Sample a, Sample b, float alpha) {
        // Weights scale with alpha rather than poses fading to identity. Example: a at weight 1, b
        // empty, alpha 0.25 gives aWeight 0.75, bWeight 0, total 0.75 and blend 0. The result is
        // a's pose at weight 0.75.
        if (alpha <= 0.0F) {
            return a;
        }
        if (alpha >= 1.0F) {
            return b;
        }
        float aWeight = a.weight() * (1.0F - alpha);
        float bWeight = b.weight() * alpha;
        float total = aWeight + bWeight;
        // When both sides carry almost no weight, the result is treated as empty.
        if (total < 0.00001F) {
            return Sample.empty();
        }
        float blend = bWeight / total;
        return new Sample(mix(a.pose(), b.pose(), blend), total,
                a.baseRetain() + (b.baseRetain() - a.baseRetain()) * blend,
                a.legacyRetainWeight()
                        + (b.legacyRetainWeight() - a.legacyRetainWeight()) * blend);
    }

    static Sample current(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean loop, Map<String, Sample> held, String bone, float time, float overlayTime) {
        return current(clip, overlays, loop, held, bone, time, overlayTime, null);
    }

    static Sample current(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean loop, Map<String, Sample> held, String bone, float time, float overlayTime,
            AnimationLibrary.Clip base) {
        if (clip == null) {
            return Sample.empty();
        }
        // Stays false unless the clip, an overlay or the base drives the bone; an undriven bone
        // returns its held sample.
        boolean controlled = hasTrack(clip, bone);
        AnimationLibrary.Pose result = loop ? clip.sample(bone, time) : clip.sampleOnce(bone, time);
        for (AnimationLibrary.ResolvedOverlay overlay : overlays) {
            // Skips overlays restricted away from this bone or lacking a track for it, where a
            // waist track counts for body, head and arms.
            if (!overlay.appliesTo(bone) || !hasTrack(overlay.clip(), bone)) {
                continue;
            }
            AnimationLibrary.Pose next = overlay.clip().sample(bone, overlayTime);
            controlled = true;
            if (overlay.mode() == ItemAnimationBindings.OverlayMode.ADDITIVE) {
                // Positions and Euler rotations add componentwise. Scales add with 1 subtracted,
                // so an overlay scale of 1 is neutral; 1.2 and 1.1 give 1.3.
                result = new AnimationLibrary.Pose(
                        new Vector3f(result.position()).add(next.position()),
                        new Vector3f(result.rotation()).add(next.rotation()),
                        new Vector3f(result.scale()).add(next.scale()).sub(1.0F, 1.0F, 1.0F));
            } else {
                result = next;
            }
            // Overlays are resolved in order; an exclusive overlay has established the final track.
            if (overlay.mode() == ItemAnimationBindings.OverlayMode.EXCLUSIVE) {
                break;
            }
        }
        // The base clip's final frame is layered underneath the result.
        if (base != null && hasTrack(base, bone)) {
            // The base clip is sampled at its own length, whatever the current time.
            AnimationLibrary.Pose pose = base.sampleOnce(bone, base.length());
            result = new AnimationLibrary.Pose(
                    new Vector3f(pose.position()).add(result.position()),
                    new Vector3f(pose.rotation()).add(result.rotation()),
                    new Vector3f(pose.scale()).add(result.scale()).sub(1.0F, 1.0F, 1.0F));
            controlled = true;
        }
        // Any driven bone gets full weight 1.
        return controlled ? new Sample(result, 1.0F) : held.getOrDefault(bone, Sample.empty());
    }

    static boolean hasTrack(AnimationLibrary.Clip clip, String bone) {
        // Applies the same waist expansion that addTracks uses.
        return clip != null && (clip.bones().containsKey(bone) || clip.bones().containsKey("waist")
                && (bone.equals("body") || bone.equals("head")
                || bone.equals("left_arm") || bone.equals("right_arm")));
    }

    static AnimationLibrary.Clip mergeExclusiveTracks(AnimationLibrary.Clip base,
            List<AnimationLibrary.ResolvedOverlay> overlays) {
        if (base == null || overlays == null || overlays.isEmpty()) {
            return base;
        }
        // Each non-additive overlay replaces the base's track for every bone it applies to, and
        // later overlays overwrite earlier ones. The result keeps the base's name, length and loop
        // flag.
        Map<String, AnimationLibrary.BoneTrack> bones = new HashMap<>(base.bones());
        for (AnimationLibrary.ResolvedOverlay overlay : overlays) {
            if (overlay.mode() == ItemAnimationBindings.OverlayMode.ADDITIVE) {
                continue;
            }
            for (Map.Entry<String, AnimationLibrary.BoneTrack> entry
                    : overlay.clip().bones().entrySet()) {
                if (overlay.appliesTo(entry.getKey())) {
                    bones.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return new AnimationLibrary.Clip(base.name(), base.length(), base.loop(), Map.copyOf(bones));
    }

    static AnimationLibrary.Pose mix(AnimationLibrary.Pose a, AnimationLibrary.Pose b, float alpha) {
        if (alpha <= 0.0F) {
            return a;
        }
        if (alpha >= 1.0F) {
            return b;
        }
        // Position and scale interpolate linearly, and rotation goes through quaternions.
        return new AnimationLibrary.Pose(
                new Vector3f(a.position()).lerp(b.position(), alpha),
                mixRotation(a.rotation(), b.rotation(), alpha),
                new Vector3f(a.scale()).lerp(b.scale(), alpha));
    }

    // Interpolates rotations given in degrees through quaternions rather than per Euler axis.
    static Vector3f mixRotation(Vector3f a, Vector3f b, float alpha) {
        // The endpoints return copies so callers never share the input vectors. The 180/π factor
        // turns the converted angles back into degrees.
        if (alpha <= 0.0F) {
            return new Vector3f(a);
        }
        if (alpha >= 1.0F) {
            return new Vector3f(b);
        }
        return QuaternionAngles.zyx(quaternion(a).slerp(quaternion(b), alpha).normalize())
                .mul((float) (180.0D / Math.PI));
    }

    static Vector3f applyRotationOffset(Vector3f base, Vector3f from, Vector3f to, float blend) {
        // The offset from⁻¹·to rotates from into to. A blend fraction of it, slerped from
        // identity, is applied after base in base's local frame.
        Quaternionf offset = quaternion(from).invert().mul(quaternion(to));
        return QuaternionAngles.zyx(quaternion(base)
                .mul(new Quaternionf().slerp(offset, blend)).normalize())
                .mul((float) (180.0D / Math.PI));
    }

    static AnimationLibrary.Pose compose(AnimationLibrary.Pose base, Sample sample,
            float legacyRetain) {
        // Clamps the weight to [0, 1]; zero weight leaves base untouched.
        float blend = Math.max(0.0F, Math.min(1.0F, sample.weight()));
        if (blend <= 0.0F) {
            return base;
        }
        // retain is the share of base kept under the sample. Position is base·retain plus the
        // sample, and scale is (base−1)·retain plus the sample scale. So with retain 1, base 1.2
        // and sample 1.1 give 1.3, while retain 0 yields the sample scale.
        float retain = Math.max(0.0F, Math.min(1.0F, sample.retention(legacyRetain)));
        AnimationLibrary.Pose full = new AnimationLibrary.Pose(
                new Vector3f(base.position()).mul(retain).add(sample.pose().position()),
                retainedRotation(base.rotation(), sample.pose().rotation(), retain),
                new Vector3f(base.scale()).sub(1.0F, 1.0F, 1.0F)
                        .mul(retain).add(sample.pose().scale()));
        // Near-full weight skips the extra interpolation.
        if (blend >= 0.99999F) {
            return full;
        }
        // Partial weight blends from base to the composed pose. For example, weight 0.5 with base
        // x 0 and composed x 4 gives x 2.
        Vector3f rotation = QuaternionAngles.zyx(quaternion(base.rotation())
                .slerp(quaternion(full.rotation()), blend))
                .mul((float) (180.0D / Math.PI));
        return new AnimationLibrary.Pose(
                new Vector3f(base.position()).lerp(full.position(), blend),
                rotation,
                new Vector3f(base.scale()).lerp(full.scale(), blend));
    }

    private static Quaternionf quaternion(Vector3f rotation) {
        float radians = (float) (Math.PI / 180.0D);
        // Degree angles become a quaternion that applies the Z rotation first, then Y, then X.
        return new Quaternionf().rotationZYX(rotation.z * radians,
                rotation.y * radians, rotation.x * radians);
    }

    private static Vector3f retainedRotation(Vector3f base, Vector3f delta, float retention) {
        // With no retention or a zero base, the quaternion round trip is skipped and the delta
        // returned as a copy.
        if (retention == 0.0F || base.lengthSquared() == 0.0F) {
            return new Vector3f(delta);
        }
        // Scales the base's Euler angles by retention before converting, then applies the delta
        // after them.
        return QuaternionAngles.zyx(quaternion(new Vector3f(base).mul(retention))
                .mul(quaternion(delta)).normalize()).mul((float) (180.0D / Math.PI));
    }

    private static final class Playback implements MovingPoseBlend.Source<Sample> {
        private final AnimationLibrary.Clip clip;
        private final List<AnimationLibrary.ResolvedOverlay> overlays;
        private final boolean looping;
        /**
         * Snapshot taken by play; it answers for bones this playback does not drive.
         */
        private final Map<String, Sample> held;
        private final BasePoseRetention retention;
        private final boolean left;
        private final AnimationLibrary.Clip base;
        private float time;
        private float previousTime;
        /**
         * The overlay clock advances with time at the same rate, but seek and holdLastFrame move
         * only time, so overlays keep running.
         */
        private float overlayTime;
        private float previousOverlayTime;
        private float rate = 1.0F;

        Playback(AnimationLibrary.Clip clip, List<AnimationLibrary.ResolvedOverlay> overlays,
                boolean looping, Map<String, Sample> held, BasePoseRetention retention,
                boolean left, AnimationLibrary.Clip base) {
            this.clip = clip;
            this.overlays = overlays;
            this.looping = looping;
            this.held = held;
            this.retention = retention;
            this.left = left;
            this.base = base;
        }

        public Sample sample(String bone, float partialTick) {
            Sample sample = ClipSequencePlayer.current(clip, overlays, looping, held, bone,
                    previousTime + (time - previousTime) * partialTick,
                    previousOverlayTime + (overlayTime - previousOverlayTime) * partialTick, base);
            // A finite retention value replaces the sample's retention and zeroes its legacy
            // weight through the three-argument constructor; a non-finite one keeps the sample as
            // is.
            float value = retention.value(bone, left);
            return Float.isFinite(value)
                    ? new Sample(sample.pose(), sample.weight(), value) : sample;
        }

        public void tick(float seconds) {
            // Committing before advancing gives sample the start of this step to interpolate from.
            commit();
            time += seconds * rate;
            overlayTime += seconds * rate;
        }

        public void commit() {
            previousTime = time;
            previousOverlayTime = overlayTime;
        }
    }
}
