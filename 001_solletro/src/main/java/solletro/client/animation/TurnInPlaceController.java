/*
 * Lets a standing player's body yaw lag behind the look yaw and then catch up with a turn
 * animation, and adds that animation's pose onto the model. Each frame, update takes the native
 * yaw, look angles, clock and flags, and returns the body yaw to render. It also leaves weight,
 * clip, time and the mode flags set, and sample and apply read those afterwards, so apply belongs
 * after update in the same frame. Dynamic and camera modes hand the yaw to KeyframedTurnInPlace
 * and CameraTurnInPlace. Scaled and steps modes play a clip here and move the yaw by the clip's
 * root rotation. Moving ends any turn and fades a managed yaw back to the native yaw.
 */
package solletro.client.animation;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

final class TurnInPlaceController {
    /**
     * Seconds over which a started clip's weight eases in from zero.
     */
    private static final float ENTRY_SECONDS = 0.08f;
    /**
     * Offsets of one degree or less never start a turn.
     */
    private static final float ALIGNMENT_EPSILON = 1f;

    enum Mode {SCALED, STEPS, CAMERA, DYNAMIC}

    record Settings(boolean enabled, float threshold, float delay, float fade, Mode mode,
                    float reference, float doubleTurn, AnimationLibrary.Clip template,
                    AnimationLibrary.Clip left, AnimationLibrary.Clip right,
                    AnimationLibrary.Clip leftAdd, AnimationLibrary.Clip rightAdd) {
        /**
         * Leaves both additive layers null.
         */
        Settings(boolean enabled, float threshold, float delay, float fade, Mode mode,
                 float reference, float doubleTurn, AnimationLibrary.Clip template,
                 AnimationLibrary.Clip left, AnimationLibrary.Clip right) {
            this(enabled, threshold, delay, fade, mode, reference, doubleTurn,
                    template, left, right, null, null);
        }

        /**
         * Reads every value from the "turn_in_place" section, and an unrecognised mode falls back
         * to steps. Dynamic mode defaults its clips to "step_left" and "step_right" and its
         * minimum turn to 2 degrees, where the other modes use 45.
         */
        static Settings from(AnimationLibrary library) {
            Mode mode = switch (library.stringSetting("turn_in_place", "mode", "steps")) {
                case "scaled" -> Mode.SCALED;
                case "camera" -> Mode.CAMERA;
                case "dynamic", "procedural" -> Mode.DYNAMIC;
                default -> Mode.STEPS;
            };

            var template = library.clip(library.stringSetting("turn_in_place", "clip", ""));
            var left = library.clip(library.stringSetting("turn_in_place", "left",
                    mode == Mode.DYNAMIC ? "step_left" : ""));
            var right = library.clip(library.stringSetting("turn_in_place", "right",
                    mode == Mode.DYNAMIC ? "step_right" : ""));

            // Scaled mode needs only the template, but every other mode, camera included, needs
            // valid left and right clips or the feature stays disabled.
            boolean valid = mode == Mode.SCALED ? valid(template) : valid(left) && valid(right);
            return new Settings(valid && library.numericSetting("turn_in_place", "enabled", 0f) > 0.5f,
                    setting(library, "minimum_turn_degrees", mode == Mode.DYNAMIC ? 2f : 45f, 2f, 90f),
                    // Dynamic mode uses its turn delay; the other modes wait for the look to go idle.
                    mode == Mode.DYNAMIC
                            ? setting(library, "turn_delay_seconds", 0.12f, 0f, 0.3f)
                            : setting(library, "look_idle_seconds", mode == Mode.CAMERA ? 0f : 2f, 0f, 10f),
                    setting(library, "fade_out_seconds", 0.12f, 0.05f, 0.4f),
                    mode, setting(library, "reference_degrees", 45f, 1f, 180f),
                    setting(library, "double_turn_degrees", 75f, 30f, 180f),
                    template, left, right,
                    // Optional additive layers.
                    library.clip(library.stringSetting("turn_in_place", "left_add", "")),
                    library.clip(library.stringSetting("turn_in_place", "right_add", "")));
        }

        private static boolean valid(AnimationLibrary.Clip clip) {
            // A positive finite length keeps the divisions by clip length in rotationProgress, the
            // weight ramp and the layer fade finite.
            return ClipSequencePlayer.hasTrack(clip, "left_leg")
                    && ClipSequencePlayer.hasTrack(clip, "right_leg")
                    && Float.isFinite(clip.length()) && clip.length() > 0f;
        }

        private static float setting(AnimationLibrary library, String name, float fallback,
                                     float min, float max) {
            float value = library.numericSetting("turn_in_place", name, fallback);
            // A non-finite value returns the fallback unclamped; a finite one is clamped, so 120
            // for minimum_turn_degrees becomes 90.
            return Float.isFinite(value) ? Math.clamp(value, min, max) : fallback;
        }
    }

    /**
     * Yaw that update returns while the controller manages the body.
     */
    private float bodyYaw;
    /**
     * Look angles last treated as moved; smaller drifts leave lastLookChange alone, which is what
     * lets the look count as idle.
     */
    private float quietYaw;
    private float quietPitch;
    private double lastLookChange;
    /**
     * Yaw at the start of the clip turn and its unwrapped goal; progress runs from 0 to 1 between
     * them.
     */
    private float startYaw;
    private float targetYaw;
    private float progress;
    /**
     * Share of the full clip pose to show, scaled by how large the turn is.
     */
    private float strength = 1f;
    private AnimationLibrary.Clip clip;
    private boolean mirrored;
    private final CameraTurnInPlace cameraTurn = new CameraTurnInPlace();
    private final KeyframedTurnInPlace keyframedTurn = new KeyframedTurnInPlace();
    // Additive layer for the active step turn; null in scaled mode.
    private AnimationLibrary.Clip settingsAddition;
    /**
     * Overall blend for apply; zero makes apply do nothing.
     */
    private float weight;
    private float time;
    // A turn interrupted by movement fades the body yaw back to the native yaw.
    private boolean initialized;
    /**
     * True while the returned yaw comes from this controller rather than the native yaw.
     */
    private boolean managed;
    private boolean releasing;
    private double lastTime;
    private float releaseTime;
    private float releaseYaw;
    private boolean cameraMode;
    private boolean dynamicMode;

    float update(float nativeYaw, float lookYaw, float lookPitch, double seconds,
                 boolean compatible, boolean stationary, boolean action, Settings settings) {
        // Never let one NaN latch the body into rotating forever, because NaN comparisons
        // fail every later turn check.
        if (!Float.isFinite(nativeYaw) || !Float.isFinite(lookYaw)
                || !Float.isFinite(lookPitch) || !Double.isFinite(seconds)) {
            clear();
            return nativeYaw;
        }
        // A clock that jumps backwards or skips more than half a second restarts from the native
        // yaw instead of replaying a huge step.
        if (!initialized || seconds < lastTime || seconds - lastTime > 0.5) {
            reset(nativeYaw, lookYaw, lookPitch, seconds);
        }
        // Resetting on every disabled call means re-enabling starts from the current native yaw.
        if (!compatible || !settings.enabled()) {
            reset(nativeYaw, lookYaw, lookPitch, seconds);
            return nativeYaw;
        }
        float dt = (float) (seconds - lastTime);
        // Right after a reset lastTime equals seconds, so that first call returns here; managed is
        // false then, so it returns the native yaw.
        if (dt <= 0f) return managed ? bodyYaw : nativeYaw;
        lastTime = seconds;

        // Look changes under 0.15 degrees count as idle; yaw is wrapped so crossing ±180 is not
        // seen as a big change.
        if (Math.abs(wrap(lookYaw - quietYaw)) > 0.15f
                || Math.abs(lookPitch - quietPitch) > 0.15f) {
            quietYaw = lookYaw;
            quietPitch = lookPitch;
            lastLookChange = seconds;
        }

        // Movement stops the turn; a managed body yaw blends back to the native yaw over the fade.
        if (!stationary) {
            cameraMode = false;
            dynamicMode = false;
            clip = null;
            weight = 0f;
            if (!managed) {
                bodyYaw = nativeYaw;
                resetContinuousTurns(lookYaw, seconds);
                return nativeYaw;
            }
            if (!releasing) {
                releasing = true;
                releaseYaw = bodyYaw;
                releaseTime = 0f;
            }
            releaseTime += dt;
            // With fade 0.12 and releaseTime 0.06 the ratio is 0.5, the ease gives 0.5, and the
            // body sits halfway to the native yaw.
            float blend = ease(Math.min(1f, releaseTime / settings.fade()));
            bodyYaw = releaseYaw + wrap(nativeYaw - releaseYaw) * blend;
            if (blend >= 1f) {
                releasing = false;
                managed = false;
                bodyYaw = nativeYaw;
            }
            // Suppress look-idle detection (and retarget any in-flight turn) for the whole fade
            // so the still-held camera doesn't re-arm a turn while we're blending back out.
            resetContinuousTurns(lookYaw, seconds);
            lastLookChange = seconds;
            return bodyYaw;
        }

        // Standing still puts the body yaw under this controller's control.
        managed = true;
        releasing = false;
        dynamicMode = settings.mode() == Mode.DYNAMIC;
        if (dynamicMode) {
            cameraMode = false;
            bodyYaw = keyframedTurn.update(lookYaw, dt, action, settings);
            weight = keyframedTurn.active() ? 1f : 0f;
            return bodyYaw;
        }

        if (settings.mode() == Mode.CAMERA) {
            cameraMode = true;
            bodyYaw = cameraTurn.update(lookYaw, seconds, dt, settings);
            weight = cameraTurn.active() ? 1f : 0f;
            return bodyYaw;
        }
        cameraMode = false;

        if (clip != null) {
            time = Math.min(clip.length(), time + dt);
            // Progress never decreases, so a root track that swings back cannot rotate the body
            // backwards.
            progress = Math.max(progress, rotationProgress(clip, time));
            bodyYaw = startYaw + wrap(targetYaw - startYaw) * progress;
            // The outro lasts the fade or a fifth of the clip, whichever is shorter: length 0.5
            // and fade 0.12 give 0.1, so at time 0.45 weight is strength times ease(1) times
            // ease(0.5), which is half the strength.
            float outro = Math.min(settings.fade(), clip.length() * 0.2f);
            weight = strength * ease(Math.min(1f, time / ENTRY_SECONDS))
                    * ease(Math.min(1f, (clip.length() - time) / outro));
            // Snapping to targetYaw at the end removes any rounding left by the eased progress.
            if (time >= clip.length()) {
                bodyYaw = targetYaw;
                clip = null;
                weight = 0f;
            }
            return bodyYaw;
        }

        float offset = wrap(lookYaw - bodyYaw);
        // A turn starts on an action, on an offset at or past the threshold, or after the look has
        // been still for the delay. With the steps defaults of 45 degrees and 2 seconds, a 30
        // degree offset waits for 2 idle seconds.
        if (Math.abs(offset) > ALIGNMENT_EPSILON && (action
                || Math.abs(offset) >= settings.threshold()
                || seconds - lastLookChange >= settings.delay())) {
            startYaw = bodyYaw;
            // Adding the wrapped offset to bodyYaw keeps the yaw continuous rather than jumping to
            // the raw look yaw.
            targetYaw = bodyYaw + offset;
            // Scaled plays one clip (mirrored for negative offsets); steps picks the left or right
            // clip by direction.
            mirrored = settings.mode() == Mode.SCALED && offset < 0f;
            clip = settings.mode() == Mode.SCALED ? settings.template()
                    : offset < 0f ? settings.left() : settings.right();
            settingsAddition = settings.mode() == Mode.SCALED ? null
                    : offset < 0f ? settings.leftAdd() : settings.rightAdd();
            // An offset of 30 with reference 45 gives 0.67; offsets at or past the reference play
            // at full strength.
            strength = Math.clamp(Math.abs(offset) / settings.reference(), 0f, 1f);
            weight = 0f;
            time = 0f;
            progress = 0f;
        }
        return bodyYaw;
    }

    /**
     * Measures how far the root's Y rotation has gone from its first value to its last; a root
     * going 0 to 90 that reads 45 gives 0.5. A root that barely turns falls back to the eased
     * share of time.
     */
    private static float rotationProgress(AnimationLibrary.Clip clip, float time) {
        float start = clip.sampleOnce("root", 0f).rotation().y;
        float end = clip.sampleOnce("root", clip.length()).rotation().y;
        if (Math.abs(end - start) < 0.001f) {
            return ease(Math.clamp(time / clip.length(), 0f, 1f));
        }
        return Math.clamp((clip.sampleOnce("root", time).rotation().y - start)
                / (end - start), 0f, 1f);
    }

    /** Samples the active turn's pose for one leg. */
    AnimationLibrary.Pose sample(boolean left) {
        return sample(left ? "left_leg" : "right_leg");
    }

    /** Samples one bone of the active turn, mirroring the pose when the turn is mirrored. */
    private AnimationLibrary.Pose sample(String bone) {
        // Dynamic mode is checked before camera mode; clip playback is used only when neither is
        // set.
        if (dynamicMode) return keyframedTurn.sample(bone);
        if (cameraMode) return cameraTurn.sample(bone);
        if (clip == null) return AnimationLibrary.Pose.identity();
        var addition = settingsAddition;
        if (!mirrored) return sampleAuthored(clip, addition, bone, time);
        // A mirrored turn swaps each limb with its counterpart.
        String source = switch (bone) {
            case "left_leg" -> "right_leg";
            case "right_leg" -> "left_leg";
            case "left_arm" -> "right_arm";
            case "right_arm" -> "left_arm";
            default -> bone;
        };
        var pose = sampleAuthored(clip, addition, source, time);
        // Mirror the pose across the X axis.
        return new AnimationLibrary.Pose(
                new org.joml.Vector3f(-pose.position().x, pose.position().y, pose.position().z),
                new org.joml.Vector3f(pose.rotation().x, -pose.rotation().y, -pose.rotation().z),
                new org.joml.Vector3f(pose.scale()));
    }

    /**
     * Samples one bone of the base clip and adds the optional additive layer, which fades out
     * over the rest of the base clip once the layer has ended. Scale adds as a delta around one.
     */
    static AnimationLibrary.Pose sampleAuthored(AnimationLibrary.Clip clip,
                                                AnimationLibrary.Clip addition,
                                                String bone, float time) {
        var base = clip.sampleOnce(bone, time);
        if (addition == null) return base;
        var layer = addition.sampleOnce(bone, time);
        // The fade applies only after the layer ends and while the base is longer: base 1.0, layer
        // 0.6 and time 0.8 give (0.2 / 0.4) = 0.5, and the ease keeps it at 0.5.
        if (time > addition.length() && clip.length() > addition.length()) {
            // The layer's tail blends toward zero additive contribution over the base-only tail.
            float fade = ease(Math.clamp(
                    (clip.length() - time) / (clip.length() - addition.length()), 0f, 1f));
            layer = new AnimationLibrary.Pose(
                    new org.joml.Vector3f(layer.position()).mul(fade),
                    new org.joml.Vector3f(layer.rotation()).mul(fade),
                    new org.joml.Vector3f(1f).lerp(layer.scale(), fade));
        }
        // Adding the layer's scale and subtracting one means a layer scale of one leaves the base
        // scale unchanged.
        return new AnimationLibrary.Pose(
                new org.joml.Vector3f(base.position()).add(layer.position()),
                new org.joml.Vector3f(base.rotation()).add(layer.rotation()),
                new org.joml.Vector3f(base.scale()).add(layer.scale())
                        .sub(1f, 1f, 1f));
    }

    void apply(PlayerModel model,
               float leftLegWeight, float rightLegWeight,
               float leftArmWeight, float rightArmWeight,
               float bodyWeight, float headWeight) {
        if (weight == 0f) return;
        float blend = weight;
        apply(model.leftLeg, sample(true), blend * leftLegWeight);
        apply(model.rightLeg, sample(false), blend * rightLegWeight);
        apply(model.leftArm, sample("left_arm"), blend * leftArmWeight);
        apply(model.rightArm, sample("right_arm"), blend * rightArmWeight);
        apply(model.body, sample("body"), blend * bodyWeight);
        apply(model.head, sample("head"), blend * headWeight);
    }

    /**
     * Adds to the pose the model already holds, so other layers applied before it are kept. Y is
     * subtracted because model-part Y grows downward. Scale moves toward the pose by weight: 1.2
     * at weight 0.5 multiplies by 1.1.
     */
    private static void apply(ModelPart part, AnimationLibrary.Pose pose, float weight) {
        if (weight <= 0f) return;
        part.x += pose.position().x * weight;
        part.y -= pose.position().y * weight;
        part.z += pose.position().z * weight;
        part.xRot += (float) Math.toRadians(pose.rotation().x) * weight;
        part.yRot += (float) Math.toRadians(pose.rotation().y) * weight;
        part.zRot += (float) Math.toRadians(pose.rotation().z) * weight;
        part.xScale *= 1f + (pose.scale().x - 1f) * weight;
        part.yScale *= 1f + (pose.scale().y - 1f) * weight;
        part.zScale *= 1f + (pose.scale().z - 1f) * weight;
    }

    /**
     * Drops any clip, release or mode and treats the current look as idle from now on.
     */
    private void reset(float yaw, float lookYaw, float lookPitch, double seconds) {
        initialized = true;
        lastTime = seconds;
        bodyYaw = yaw;
        quietYaw = lookYaw;
        quietPitch = lookPitch;
        lastLookChange = seconds;
        releasing = false;
        managed = false;
        progress = 0f;
        time = 0f;
        weight = 0f;
        clip = null;
        mirrored = false;
        settingsAddition = null;
        cameraMode = false;
        dynamicMode = false;
        resetContinuousTurns(lookYaw, seconds);
    }

    /**
     * Both continuous turns restart from the current body yaw, so returning to their mode does not
     * make the body jump.
     */
    private void resetContinuousTurns(float lookYaw, double seconds) {
        cameraTurn.reset(bodyYaw, lookYaw, seconds);
        keyframedTurn.reset(bodyYaw, lookYaw);
    }

    /**
     * Clearing initialized makes the next valid update reset with real angles instead of these
     * zeros.
     */
    void clear() {
        reset(0f, 0f, 0f, 0d);
        initialized = false;
    }

    /**
     * Smoothstep: 0 stays 0, 0.5 stays 0.5 and 1 stays 1, with zero slope at both ends.
     */
    private static float ease(float value) {
        return value * value * (3f - 2f * value);
    }

    /**
     * Maps any angle into [-180, 180): 270 becomes -90, and -190 stays -190 after the remainder
     * and then becomes 170.
     */
    private static float wrap(float degrees) {
        float result = degrees % 360f;
        if (result >= 180f) result -= 360f;
        if (result < -180f) result += 360f;
        return result;
    }
}
