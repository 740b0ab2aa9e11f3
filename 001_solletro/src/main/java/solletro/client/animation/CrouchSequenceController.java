/*
 * Drives one ClipSequencePlayer through enter, hold and exit phases as a sneak request turns on
 * and off, and tracks a separate blend weight that eases toward 1 while crouching. The caller runs
 * tick once per game tick with the current clips and reads sample, renderTime and renderAmount
 * while rendering. cancel resets everything, so the next tick behaves like the first.
 */
package solletro.client.animation;

import java.util.List;

/** Plays optional enter{@literal ->} hold{@literal ->} exit clips for sneaking. */
final class CrouchSequenceController {
    /**
     * Each tick advances playback by one twentieth of a second, scaled by timerScale.
     */
    private static final float TICK_SECONDS = 1F / 20F;
    private static final float BLEND_SECONDS = 0.1F;
    private final ClipSequencePlayer playback = new ClipSequencePlayer();
    private boolean initialized;
    private boolean crouching;
    private String phase = "";
    private float amount;
    private float previousAmount;
    private boolean singlePose;

    void tick(boolean allowed, boolean requested, AnimationLibrary.Clip enter, AnimationLibrary.Clip pose,
              AnimationLibrary.Clip exit, float timerScale) {
        tick(allowed, requested, enter, pose, exit, timerScale, false);
    }

    void tick(boolean allowed, boolean requested, AnimationLibrary.Clip enter, AnimationLibrary.Clip pose,
              AnimationLibrary.Clip exit, float timerScale, boolean singlePose) {
        // Switching between single-pose and enter/hold/exit mode discards all state, so neither
        // mode inherits the other's phase.
        if (this.singlePose != singlePose) {
            cancel();
        }
        this.singlePose = singlePose;
        if (singlePose) {
            tickSinglePose(allowed, requested, enter != null ? enter : pose, timerScale);
            return;
        }
        if (!allowed) {
            cancel();
            return;
        }
        previousAmount = amount;
        float target = requested && (enter != null || pose != null) ? 1F : 0F;
        // The weight rises by at most 0.4 per tick and falls by at most 0.2, so from 0 it reaches
        // 1 in three ticks (0.4, 0.8, 1.0) and fades out in five.
        amount += Math.clamp(target - amount, -TICK_SECONDS * 4F, TICK_SECONDS * 8F);
        // On the first tick, a sneak that is already held jumps straight to the hold pose without
        // playing enter.
        if (!initialized) {
            initialized = true;
            crouching = requested;
            if (requested) {
                hold(pose, enter);
            }
        } else if (requested != crouching) {
            crouching = requested;
            if (requested) {
                // An enter clip identical to the pose is skipped, going straight to hold.
                if (enter != null && enter != pose) play("enter", enter, false);
                else hold(pose, enter);
            } else if (exit != null) {
                play("exit", exit, false);
            } else {
                stop();
            }
        } else if (requested && phase.equals("enter") && playback.finished()) {
            hold(pose, enter);
        } else if (!requested && phase.equals("exit") && playback.finished()) {
            stop();
        } else if (requested && phase.equals("hold") && pose != null && playback.clip() != pose) {
            hold(pose, enter);
        }
        playback.setPlaybackRate(timerScale);
        playback.tick(TICK_SECONDS);
    }

    /**
     * Uses one clip, enter or else pose: it plays as enter when the request starts or the clip
     * changes, then freezes on its last frame with playback rate 0. Releasing fades out with no
     * exit clip.
     */
    private void tickSinglePose(boolean allowed, boolean requested, AnimationLibrary.Clip clip, float timerScale) {
        if (!allowed) {
            cancel();
            return;
        }
        previousAmount = amount;
        float target = requested && clip != null ? 1F : 0F;
        amount += Math.clamp(target - amount, -TICK_SECONDS * 4F, TICK_SECONDS * 8F);
        if (requested && clip != null) {
            if (!crouching || playback.clip() != clip) play("enter", clip, false);
            if (playback.finished()) {
                phase = "hold";
                playback.holdLastFrame();
            }
        } else if (crouching || playback.clip() != null) {
            stop();
        }
        initialized = true;
        crouching = requested;
        playback.setPlaybackRate(phase.equals("hold") ? 0F : timerScale);
        playback.tick(TICK_SECONDS);
    }

    boolean singlePose() {
        return singlePose;
    }

    /**
     * Falls back to the enter clip when there is no pose; a looping clip keeps looping and a
     * non-looping one freezes on its last frame. Playback restarts only if the clip or phase
     * changed, so calling it every tick does not reset time.
     */
    private void hold(AnimationLibrary.Clip pose, AnimationLibrary.Clip enter) {
        AnimationLibrary.Clip held = pose != null ? pose : enter;
        if (held == null) {
            stop();
            return;
        }
        if (playback.clip() != held || !phase.equals("hold")) {
            play("hold", held, held.loop());
        }
        if (!held.loop()) {
            playback.holdLastFrame();
        }
    }

    private void play(String phase, AnimationLibrary.Clip clip, boolean loop) {
        this.phase = phase;
        playback.play(clip, List.of(), loop, BLEND_SECONDS);
    }

    private void stop() {
        phase = "";
        // Fades out over 0.125 seconds, slightly longer than the 0.1 second blend-in.
        playback.stop(BLEND_SECONDS * 1.25F);
    }

    ClipSequencePlayer.Sample sample(String bone, float partialTick) {
        return playback.sample(bone, partialTick);
    }

    boolean isActive() {
        return playback.active();
    }

    AnimationLibrary.Clip clip() {
        return playback.clip();
    }

    String phase() {
        return phase;
    }

    float renderTime(float partialTick) {
        return playback.renderTime(partialTick);
    }

    /**
     * Interpolates the weight between ticks, then applies smoothstep; t = 0.25 gives 0.25 * 0.25 *
     * 2.5 = 0.15625.
     */
    float renderAmount(float partialTick) {
        float t = Math.clamp(previousAmount + (amount - previousAmount) * partialTick, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * Clears playback at once with no fade and marks the controller uninitialized.
     */
    void cancel() {
        playback.clear();
        crouching = false;
        initialized = false;
        singlePose = false;
        phase = "";
        amount = 0F;
        previousAmount = 0F;
    }
}
