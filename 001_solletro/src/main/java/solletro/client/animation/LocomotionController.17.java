package solletro.client.animation;

import java.util.List;
import java.util.Locale;
import net.minecraft.util.Mth;

public final class LocomotionController {
    private float phase;

    /** Scales layer time advancement; time is frozen while the condition is false. */
    private record TimerControl(float modifier, boolean condition) {
        private static final TimerControl DEFAULT = new TimerControl(1.0F, true);

        private TimerControl {
            modifier = Math.max(0.0F, modifier);
        }
    }

    private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
        private static OverlayPose none() {
            return new OverlayPose(AnimationLibrary.Pose.identity(), 0.0F);
        }
    }

    private interface ExpressionTimeline {
        String expressionScope(String fallback);

        long expressionCycle();
    }

    private static final class LoopLayer implements ExpressionTimeline {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private float blendInRate;
        private final float blendOutRate;
        private final float playbackRate;
        private final boolean finishCycleOnRelease;
        private AnimationLibrary.Clip clip;
        private List<AnimationLibrary.ResolvedOverlay> overlays = List.of();
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float originalTime;
        private float committedEndTime;
        private float playbackMultiplier = 1.0F;
        private TimerControl timerControl = TimerControl.DEFAULT;

        private LoopLayer(float blendInRate, float blendOutRate, float playbackRate) {
            this(blendInRate, blendOutRate, playbackRate, true);
        }

        private LoopLayer(
                float blendInRate,
                float blendOutRate,
                float playbackRate,
                boolean finishCycleOnRelease
        ) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
            this.playbackRate = playbackRate;
            this.finishCycleOnRelease = finishCycleOnRelease;
        }

        private void tick(boolean condition, AnimationLibrary.Clip requestedClip) {
            tick(condition, requestedClip, 1.0F);
        }

        private void setBlendInResponse(float response) {
            blendInRate = response;
        }

        private void tick(
                boolean condition,
                AnimationLibrary.Clip requestedClip,
                float requestedPlaybackMultiplier
        ) {
            tick(condition, requestedClip, requestedPlaybackMultiplier, List.of());
        }

        private void tick(
                boolean condition,
                AnimationLibrary.Clip requestedClip,
                float requestedPlaybackMultiplier,
                List<AnimationLibrary.ResolvedOverlay> requestedOverlays
        ) {
            previousBlend = blend;
            previousTime = time;
            playbackMultiplier = 1.0F;
            if (condition
                    && requestedClip != null
                    && (clip != requestedClip || !overlays.equals(requestedOverlays))) {
                float phase =
                        clip == null
                                ? 0.0F
                                : positiveModulo(time, Math.max(0.0001F, clip.length()))
                                        / Math.max(0.0001F, clip.length());
                clip = requestedClip;
                overlays = List.copyOf(requestedOverlays);
                previousTime = time = phase * clip.length();
                poses.start(
                        clip,
                        time,
                        playbackRate * playbackMultiplier,
                        clip.loop(),
                        1.0F / blendInRate,
                        overlays);
                originalTime = 0.0F;
                committedEndTime = Math.max(0.0001F, clip.length());
            }
            if (condition && clip != null) {
                float length = Math.max(0.0001F, clip.length());
                float nextBoundary = ((float) Math.floor(time / length) + 1.0F) * length;
                committedEndTime = Math.max(committedEndTime, nextBoundary);
            }
            boolean completingCommittedCycle = clip != null && time + 0.0001F < committedEndTime;
            boolean active =
                    clip != null
                            && (condition || finishCycleOnRelease && completingCommittedCycle);
            blend =
                    active
                            ? Math.min(1.0F, blend + 0.05F * blendInRate)
                            : Math.max(0.0F, blend - 0.05F * blendOutRate);
            if (clip != null) {
                float originalDelta = 0.05F * playbackRate * playbackMultiplier;
                originalTime += originalDelta;
                if (timerControl.condition()) time += originalDelta * timerControl.modifier();
            }
            poses.tick(
                    0.05F,
                    previousTime,
                    time,
                    playbackRate
                            * playbackMultiplier
                            * (timerControl.condition() ? timerControl.modifier() : 0.0F));
            if (blend <= 0.0001F && previousBlend <= 0.0001F && !active) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(poses.sample(bone, partialTick), renderWeight(partialTick));
        }

        private float renderWeight(float partialTick) {
            return OneShotLayer.smootherStep(Mth.lerp(partialTick, previousBlend, blend));
        }

        private float renderTime(float partialTick) {
            return Mth.lerp(partialTick, previousTime, time);
        }

        private boolean completedCycles(float cycles) {
            return clip != null
                    && time + 0.0001F >= Math.max(0.0001F, clip.length()) * Math.max(0.0F, cycles);
        }

        private boolean isActive() {
            return clip != null;
        }

        private void setTimerControl(TimerControl timerControl) {
            this.timerControl = timerControl == null ? TimerControl.DEFAULT : timerControl;
        }

        private boolean hasTrack(String bone) {
            return clip != null
                    && bone != null
                    && clip.bones().containsKey(bone.toLowerCase(Locale.ROOT));
        }
        private boolean retriggerReady(float progress) {
            if (clip == null) return true;
            float length = Math.max(0.0001F, clip.length());
            float cycleTime = time % length;
            if (cycleTime < 0.0F) cycleTime += length;
            return cycleTime >= length * Mth.clamp(progress, 0.0F, 1.0F);
        }

        @Override
        public String expressionScope(String fallback) {
            return clip == null ? fallback : clip.name();
        }

        @Override
        public long expressionCycle() {
            if (clip == null) return 0L;
            return Math.max(0L, (long) Math.floor(originalTime / Math.max(0.0001F, clip.length())));
        }

        private void retriggerImmediate(AnimationLibrary.Clip requestedClip, float speed) {
            if (requestedClip == null) return;
            poses.start(
                    requestedClip,
                    0.0F,
                    playbackRate * 1.0F,
                    requestedClip.loop(),
                    0.08F);
            clip = requestedClip;
            blend = 1.0F;
            previousBlend = 1.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            committedEndTime = Math.max(0.0001F, clip.length());
            playbackMultiplier = 1.0F;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            committedEndTime = 0.0F;
            overlays = List.of();
            playbackMultiplier = 1.0F;
            timerControl = TimerControl.DEFAULT;
        }
    }

    /** Runs an accepted move for its complete content duration at a fixed authored blend speed. */
    private static final class OneShotLayer implements ExpressionTimeline {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private final float playbackDurationSeconds;
        private final float outroSeconds;
        private AnimationLibrary.Clip clip;
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float originalTime;
        private long activationCycle;
        private float playbackMultiplier = 1.0F;
        private float holdTime = Float.POSITIVE_INFINITY;
        private TimerControl timerControl = TimerControl.DEFAULT;

        private OneShotLayer(
                float blendInRate,
                float blendOutRate,
                float playbackDurationSeconds,
                float outroSeconds
        ) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
            this.playbackDurationSeconds = playbackDurationSeconds;
            this.outroSeconds = Math.max(0.0F, outroSeconds);
        }

        private void start(AnimationLibrary.Clip clip) {
            start(clip, 1.0F);
        }

        /** Clears previous poses and starts the clip at full blend. */
        private void startWithPoseHandoff(AnimationLibrary.Clip clip) {
            poses.clear();
            start(clip);
            if (clip != null) {
                blend = 1.0F;
                previousBlend = 1.0F;
            }
        }

        private void start(AnimationLibrary.Clip clip, float requestedPlaybackMultiplier) {
            if (clip == null) return;
            poses.start(
                    clip,
                    0.0F,
                    playbackDurationSeconds > 0.0F
                            ? clip.length() / playbackDurationSeconds
                            : 1.0F,
                    false,
                    1.0F / blendInRate);
            if (this.clip == clip && finished()) {
                previousBlend = blend;
                time = 0.0F;
                previousTime = 0.0F;
                originalTime = 0.0F;
                playbackMultiplier = sanitizePlaybackMultiplier(requestedPlaybackMultiplier);
                activationCycle++;
                return;
            }
            this.clip = clip;
            previousBlend = blend;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            playbackMultiplier = sanitizePlaybackMultiplier(requestedPlaybackMultiplier);
            activationCycle++;
        }

        private boolean matches(AnimationLibrary.Clip requested) {
            return clip != null && clip == requested;
        }

        private void setTimerControl(TimerControl timerControl) {
            this.timerControl = timerControl == null ? TimerControl.DEFAULT : timerControl;
        }

        private void retriggerImmediate(AnimationLibrary.Clip requestedClip, float speed) {
            if (requestedClip == null) return;
            poses.start(
                    requestedClip,
                    0.0F,
                    playbackDurationSeconds > 0.0F
                            ? requestedClip.length() / playbackDurationSeconds
                            : 1.0F,
                    false,
                    0.08F);
            clip = requestedClip;
            blend = 1.0F;
            previousBlend = 1.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            playbackMultiplier = 1.0F;
            activationCycle++;
        }

        private void tick(boolean condition) {
            tick(condition, blendInRate, blendOutRate);
        }

        private void tick(boolean condition, float entryRate, float exitRate) {
            previousBlend = blend;
            previousTime = time;
            playbackMultiplier = 1.0F;
            if (condition) {
                blend = Math.min(1.0F, blend + 0.05F * entryRate);
            } else {
                blend = Math.max(0.0F, blend - 0.05F * exitRate);
            }
            if (clip != null) {
                float playbackRate =
                        playbackDurationSeconds > 0.0F
                                ? clip.length() / playbackDurationSeconds
                                : 1.0F;
                float originalDelta = 0.05F * playbackRate * playbackMultiplier;
                originalTime = Math.min(clip.length(), originalTime + originalDelta);
                if (timerControl.condition()) {
                    float end = Math.min(clip.length(), Math.max(holdTime, previousTime));
                    time = Math.min(end, time + originalDelta * timerControl.modifier());
                }
            }
            float rate =
                    clip != null && playbackDurationSeconds > 0.0F
                            ? clip.length() / playbackDurationSeconds
                            : 1.0F;
            poses.tick(
                    0.05F,
                    previousTime,
                    time,
                    rate
                            * playbackMultiplier
                            * (timerControl.condition() ? timerControl.modifier() : 0.0F));
            if (blend <= 0.0001F && previousBlend <= 0.0001F) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            float renderBlend = renderWeight(partialTick);
            return new OverlayPose(poses.sample(bone, partialTick), renderBlend);
        }

        private float renderBlend(float partialTick) {
            return smootherStep(Mth.lerp(partialTick, previousBlend, blend));
        }

        private float renderWeight(float partialTick) {
            float weight = renderBlend(partialTick);
            if (clip == null || clip.loop() || outroSeconds <= 0.0F) return weight;
            float remaining = clip.length() - renderTime(partialTick);
            return weight * smootherStep(Mth.clamp(remaining / outroSeconds, 0.0F, 1.0F));
        }

        private float renderTime(float partialTick) {
            return Mth.lerp(partialTick, previousTime, time);
        }

        private float animationTimer(float partialTick) {
            return renderTime(partialTick);
        }

        private float originalAnimationTimer() {
            return originalTime;
        }

        private boolean hasClip() {
            return clip != null;
        }

        private boolean hasTrack(String bone) {
            return clip != null
                    && bone != null
                    && clip.bones().containsKey(bone.toLowerCase(Locale.ROOT));
        }

        private boolean finished() {
            return clip == null || time >= clip.length();
        }

        private boolean isPlaying() {
            return clip != null && !finished();
        }

        private boolean retriggerReady(float progress) {
            return clip == null || time >= clip.length() * Mth.clamp(progress, 0.0F, 1.0F);
        }

        @Override
        public String expressionScope(String fallback) {
            return clip == null ? fallback : clip.name();
        }

        @Override
        public long expressionCycle() {
            return activationCycle;
        }

        private void holdAt(float seconds) {
            holdTime = Float.isNaN(seconds) ? Float.POSITIVE_INFINITY : seconds;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            originalTime = 0.0F;
            playbackMultiplier = 1.0F;
            holdTime = Float.POSITIVE_INFINITY;
            timerControl = TimerControl.DEFAULT;
        }

        private static float sanitizePlaybackMultiplier(float value) {
            return 1.0F;
        }

        private static float smootherStep(float value) {
            float t = Mth.clamp(value, 0.0F, 1.0F);
            return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
        }
    }

}
