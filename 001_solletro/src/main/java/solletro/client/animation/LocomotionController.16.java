package solletro.client.animation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public final class LocomotionController {
    private float forward;

    public record ItemPose(Vector3f position, Vector3f rotation, Vector3f scale) {
        public static ItemPose identity() {
            return new ItemPose(new Vector3f(), new Vector3f(), new Vector3f(1f, 1f, 1f));
        }
    }
    private record TimerControl(float modifier, boolean condition) {
        private static final TimerControl DEFAULT = new TimerControl(1.0F, true);

        private TimerControl {
            modifier = Math.max(0.0F, modifier);
        }
    }

    private enum ClimbDirection {
        UP,
        DOWN,
        STILL
    }

    private record SwimIntent(float forward, float vertical, float movement, boolean sprinting) {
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

    private record ScopedExpressionContext(
            AnimationExpression.Context base,
            String animation,
            long cycle
    ) implements AnimationExpression.Context {
        @Override
        public Double number(String name) {
            return base.number(name);
        }

        @Override
        public Boolean bool(String name) {
            return base.bool(name);
        }

        @Override
        public long randomSeed() {
            long animationHash = animation == null ? 0L : animation.hashCode();
            return base.randomSeed()
                    ^ animationHash * 0x9E3779B97F4A7C15L
                    ^ cycle * 0xBF58476D1CE4E5B9L;
        }
    }

    private record VariableExpressionContext(
            AnimationExpression.Context base,
            java.util.Map<String, Double> numbers,
            java.util.Map<String, Boolean> booleans
    ) implements AnimationExpression.Context {
        @Override
        public Double number(String name) {
            if (name != null && name.startsWith("var.")) {
                return numbers.get(name);
            }
            return base.number(name);
        }

        @Override
        public Boolean bool(String name) {
            if (name != null && name.startsWith("varb.")) {
                return booleans.get(name);
            }
            return base.bool(name);
        }

        @Override
        public long randomSeed() {
            return base.randomSeed();
        }
    }

    private static final class PlayerExpressionContext implements AnimationExpression.Context {
        private final double limbSpeed;
        private final double horizontalSpeed;
        private final double verticalSpeed;
        private final double headPitch;
        private final double headYaw;
        private final double bodyYaw;
        private final double fluidDepth;
        private final double heightAboveGround;
        private final double airGap;
        private final double itemUseTicks;
        private final double itemCharge;
        private final boolean sneaking;
        private final boolean sprinting;
        private final boolean onGround;
        private final boolean swimming;
        private final boolean climbing;
        private final boolean crawling;
        private final boolean burning;
        private final boolean blocking;
        private final boolean riding;
        private final boolean usingItem;
        private final boolean visualHandLeft;
        private final boolean itemLoaded;
        private final long randomSeed;

        private PlayerExpressionContext(AbstractClientPlayer player, Vec3 velocity, float horizontalSpeed,
                                        ItemStack useStack, HumanoidArm useArm, boolean usingItem, boolean blocking) {
            this.horizontalSpeed = horizontalSpeed;
            this.verticalSpeed = velocity.y;
            this.limbSpeed = Mth.clamp(horizontalSpeed / 0.13F, 0.0F, 1.0F);
            this.headPitch = player.getXRot();
            this.headYaw = player.getYHeadRot();
            this.bodyYaw = player.yBodyRot;
            this.fluidDepth = player.getFluidHeight(FluidTags.WATER);
            // Only the local player gets a real ground probe; others fall back to on-ground state
            float clearance = player instanceof LocalPlayer
                    ? solidLandingDistanceBelow(player, 64.0F)
                    : player.onGround() ? 0.0F : 64.0F;
            this.heightAboveGround = clearance;
            this.airGap = clearance;
            this.itemUseTicks = usingItem ? player.getUseItemRemainingTicks() : 0.0;
            int maxUseTicks = !useStack.isEmpty() ? useStack.getUseDuration(player) : 0;
            this.itemCharge = usingItem && maxUseTicks > 0
                    ? Mth.clamp((double) (maxUseTicks - player.getUseItemRemainingTicks()) / maxUseTicks, 0.0, 1.0)
                    : 0.0;
            this.sneaking = player.isCrouching();
            this.sprinting = player.isSprinting();
            this.onGround = player.onGround();
            this.swimming = player.isSwimming();
            this.climbing = player.onClimbable();
            this.crawling = player.getPose() == net.minecraft.world.entity.Pose.SWIMMING && !player.isSwimming();
            this.burning = player.isOnFire();
            this.blocking = blocking;
            this.riding = player.isPassenger();
            this.usingItem = usingItem;
            this.visualHandLeft = useArm == HumanoidArm.LEFT;
            this.itemLoaded = !useStack.isEmpty()
                    && useStack.getItem() instanceof CrossbowItem
                    && CrossbowItem.isCharged(useStack);
            this.randomSeed = player.getUUID().getMostSignificantBits()
                    ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 21);
        }

        @Override
        public Double number(String name) {
            return switch (name) {
                case "limb_speed" -> limbSpeed;
                case "horizontal_speed" -> horizontalSpeed;
                case "vertical_speed" -> verticalSpeed;
                case "head_pitch" -> headPitch;
                case "head_yaw" -> headYaw;
                case "body_yaw" -> bodyYaw;
                case "fluid_depth" -> fluidDepth;
                case "height_above_ground" -> heightAboveGround;
                case "air_gap" -> airGap;
                case "item_use_ticks" -> itemUseTicks;
                case "item_charge" -> itemCharge;
                default -> null;
            };
        }

        @Override
        public Boolean bool(String name) {
            return switch (name) {
                case "is_sneaking" -> sneaking;
                case "is_sprinting" -> sprinting;
                case "is_on_ground" -> onGround;
                case "is_swimming" -> swimming;
                case "is_climbing" -> climbing;
                case "is_crawling" -> crawling;
                case "is_burning" -> burning;
                case "is_blocking" -> blocking;
                case "is_riding" -> riding;
                case "is_using_item" -> usingItem;
                case "is_visual_hand_left" -> visualHandLeft;
                case "is_item_loaded" -> itemLoaded;
                default -> null;
            };
        }

        @Override
        public long randomSeed() {
            return randomSeed;
        }
    }

    private static final class PoseTransition {
        private final float fadeRate;
        private float activeFadeRate;
        private final Map<String, Pose> snapshot = new HashMap<>();
        private final Map<String, Pose> anchors = new HashMap<>();
        private float previousWeight;
        private float weight;

        private PoseTransition(float fadeRate) {
            this.fadeRate = fadeRate;
            this.activeFadeRate = fadeRate;
        }

        private void capture(Map<String, Pose> renderedPoses) {
            capture(renderedPoses, 1.0F);
        }

        private void captureForRetrigger(Map<String, Pose> renderedPoses) {
            capture(renderedPoses, 1.0F, 12.5F);
        }

        private void capture(Map<String, Pose> renderedPoses, float initialWeight) {
            capture(renderedPoses, initialWeight, fadeRate);
        }

        private void capture(Map<String, Pose> renderedPoses, float initialWeight, float rate) {
            if (renderedPoses.isEmpty()) return;
            activeFadeRate = rate;
            snapshot.clear();
            anchors.clear();
            renderedPoses.forEach((bone, pose) -> snapshot.put(bone, pose.copy()));
            previousWeight = weight = Mth.clamp(initialWeight, 0.0F, 1.0F);
        }

        private void tick() {
            if (weight <= 0.0001F && previousWeight <= 0.0001F) {
                snapshot.clear();
                anchors.clear();
                return;
            }
            previousWeight = weight;
            weight = Math.max(0.0F, weight - 0.05F * activeFadeRate);
        }

        private Pose apply(String bone, Pose target, float partialTick) {
            Pose previousPose = snapshot.get(bone);
            float renderedWeight = renderWeight(partialTick);
            if (previousPose == null || renderedWeight <= 0.0001F) return target;

            Pose anchor = anchors.computeIfAbsent(bone, ignored -> target.copy());
            target.position.add(new Vector3f(previousPose.position).sub(anchor.position).mul(renderedWeight));
            target.rotation.set(ClipSequencePlayer.applyRotationOffset(
                    target.rotation,
                    anchor.rotation,
                    previousPose.rotation,
                    renderedWeight
            ));
            target.scaleDelta.add(new Vector3f(previousPose.scaleDelta).sub(anchor.scaleDelta).mul(renderedWeight));
            return target;
        }

        private float renderWeight(float partialTick) {
            return OneShotLayer.smootherStep(Mth.lerp(partialTick, previousWeight, weight));
        }

        private void cancel() {
            snapshot.clear();
            anchors.clear();
            weight = 0.0F;
            previousWeight = 0.0F;
        }
    }

    private static final class HoldLayer implements ExpressionTimeline {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private AnimationLibrary.Clip clip;
        private List<AnimationLibrary.ResolvedOverlay> overlays = List.of();
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float originalTime;
        private long activationCycle;
        private TimerControl timerControl = TimerControl.DEFAULT;

        private HoldLayer(float blendInRate, float blendOutRate) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
        }

        private void tick(boolean condition, AnimationLibrary.Clip requestedClip) {
            tick(condition, requestedClip, List.of());
        }

        private void tick(boolean condition, AnimationLibrary.Clip requestedClip,
                          List<AnimationLibrary.ResolvedOverlay> requestedOverlays) {
            previousBlend = blend;
            previousTime = time;

            if (condition && requestedClip != null && (clip != requestedClip || !overlays.equals(requestedOverlays))) {
                poses.start(requestedClip, 0.0F, 1.0F, false, 1.0F / blendInRate, requestedOverlays);
                clip = requestedClip;
                overlays = List.copyOf(requestedOverlays);
                originalTime = 0.0F;
                time = 0.0F;
                previousTime = 0.0F;
                activationCycle++;
            }

            if (condition && clip != null) {
                blend = Math.min(1.0F, blend + 0.05F * blendInRate);
            } else {
                blend = Math.max(0.0F, blend - 0.05F * blendOutRate);
            }
            if (clip != null) {
                originalTime = Math.min(clip.length(), originalTime + 0.05F);
                if (timerControl.condition()) {
                    time = Math.min(clip.length(), time + 0.05F * timerControl.modifier());
                }
            }
            poses.tick(0.05F, previousTime, time,
                    timerControl.condition() ? timerControl.modifier() : 0.0F);
            if (blend <= 0.0001F && previousBlend <= 0.0001F) cancel();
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

        private boolean isActive() {
            return clip != null;
        }

        private void setTimerControl(TimerControl timerControl) {
            this.timerControl = timerControl == null ? TimerControl.DEFAULT : timerControl;
        }

        private boolean finished() {
            return clip != null && time >= clip.length();
        }

        @Override
        public String expressionScope(String fallback) {
            return clip == null ? fallback : clip.name();
        }

        @Override
        public long expressionCycle() {
            return activationCycle;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            overlays = List.of();
            blend = 0.0F;
            previousBlend = 0.0F;
            originalTime = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            timerControl = TimerControl.DEFAULT;
        }
    }

    private static final class ClimbLayer {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private AnimationLibrary.Clip clip;
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private boolean reverse;
        private boolean paused;
        private float playback;
        private ClimbDirection direction = ClimbDirection.STILL;

        private ClimbLayer(float blendInRate, float blendOutRate) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
        }

        private void tick(boolean attached, ClimbDirection requestedDirection, float verticalMultiplier,
                          AnimationLibrary.Clip sharedClip, AnimationLibrary.Clip upClip,
                          AnimationLibrary.Clip downClip) {
            previousBlend = blend;
            previousTime = time;

            if (attached) {
                boolean velocityDriven = sharedClip != null && Float.isFinite(verticalMultiplier);
                paused = requestedDirection == ClimbDirection.STILL
                        || velocityDriven && Math.abs(verticalMultiplier) <= 0.003F;
                Choice choice = choose(requestedDirection, sharedClip, upClip, downClip);
                if (choice != null) {
                    if (clip != choice.clip) {
                        float normalizedTime = clip == null
                                ? 0.0F
                                : positiveModulo(time, Math.max(0.0001F, clip.length()))
                                / Math.max(0.0001F, clip.length());
                        clip = choice.clip;
                        time = normalizedTime * clip.length();
                        previousTime = time;
                        poses.start(clip, time, playback, true, 1.0F / blendInRate);
                    }

                    if (velocityDriven && !paused) {
                        reverse = verticalMultiplier < 0.0F;
                        direction = reverse ? ClimbDirection.DOWN : ClimbDirection.UP;
                    } else if (requestedDirection != ClimbDirection.STILL) {
                        reverse = choice.reverse;
                        direction = requestedDirection;
                    } else if (clip != null && direction == ClimbDirection.STILL) {
                        reverse = choice.reverse;
                    }
                }
                blend = clip == null ? 0.0F : Math.min(1.0F, blend + 0.05F * blendInRate);
                playback = paused
                        ? 0.0F
                        : velocityDriven
                        ? verticalMultiplier
                        : reverse ? -1.0F : 1.0F;
            } else {
                blend = Math.max(0.0F, blend - 0.05F * blendOutRate);
            }

            if (clip != null) time += playback * 0.05F;
            poses.tick(0.05F, previousTime, time, playback);
            if (blend <= 0.0001F && previousBlend <= 0.0001F && !attached) cancel();
        }

        private Choice choose(ClimbDirection requestedDirection, AnimationLibrary.Clip sharedClip,
                              AnimationLibrary.Clip upClip, AnimationLibrary.Clip downClip) {
            if (sharedClip != null) return new Choice(sharedClip, false);
            if (requestedDirection == ClimbDirection.STILL) {
                if (clip != null) return new Choice(clip, reverse);
                if (upClip != null) return new Choice(upClip, false);
                if (sharedClip != null) return new Choice(sharedClip, false);
                return downClip == null ? null : new Choice(downClip, false);
            }
            if (requestedDirection == ClimbDirection.UP) {
                if (upClip != null) return new Choice(upClip, false);
                if (sharedClip != null) return new Choice(sharedClip, false);
                return downClip == null ? null : new Choice(downClip, true);
            }
            if (downClip != null) return new Choice(downClip, false);
            if (sharedClip != null) return new Choice(sharedClip, true);
            return upClip == null ? null : new Choice(upClip, true);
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

        private String stateName() {
            if (clip == null) return "inactive";
            if (paused) return "climbing_paused";
            return direction == ClimbDirection.UP
                    ? "climbing_up"
                    : "climbing_down";
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            reverse = false;
            paused = false;
            playback = 0.0F;
            direction = ClimbDirection.STILL;
        }

        private record Choice(AnimationLibrary.Clip clip, boolean reverse) {
        }
    }

    private static final class SwimLayer {
        private final ClipPoseBlend poses = new ClipPoseBlend();
        private final float blendInRate;
        private final float blendOutRate;
        private AnimationLibrary.Clip clip;
        private float previousBlend;
        private float blend;
        private float previousTime;
        private float time;
        private float playback;
        private String stateName = "inactive";
        private float entryRate = Float.NaN;

        private SwimLayer(float blendInRate, float blendOutRate) {
            this.blendInRate = blendInRate;
            this.blendOutRate = blendOutRate;
        }

        private void easeNextEntry(float rate) {
            entryRate = rate;
        }

        private void tick(boolean active, Vec3 velocity, boolean submerged, SwimIntent intent,
                          AnimationLibrary.Clip surface, AnimationLibrary.Clip underwater,
                          AnimationLibrary.Clip vertical, float timerScale, float sprintPlaybackMultiplier) {
            previousBlend = blend;
            previousTime = time;
            float horizontalSpeed = (float) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            boolean verticalMovement = intent != null && intent.vertical() != 0.0F && vertical != null;
            AnimationLibrary.Clip requested = verticalMovement
                    ? vertical
                    : submerged && underwater != null
                    ? underwater
                    : surface;
            if (requested == null) requested = underwater;
            if (requested == null) requested = vertical;
            float movementInput = intent == null ? 0.0F : intent.movement();
            boolean deliberatelyMoving = verticalMovement
                    || movementInput > 0.01F
                    || horizontalSpeed > 0.015F;
            float requestedPlayback = verticalMovement
                    ? Mth.clamp(Math.max(Math.abs((float) velocity.y) / 0.08F, 0.75F), 0.75F, 2.0F)
                    : deliberatelyMoving
                    ? Mth.clamp(Math.max(horizontalSpeed / 0.10F, movementInput * 0.65F), 0.45F, 2.0F)
                    : 0.0F;
            if (!verticalMovement && intent != null && intent.forward() < -0.01F) {
                requestedPlayback = -requestedPlayback;
            }
            if (intent != null && intent.sprinting() && !verticalMovement) {
                requestedPlayback *= Math.max(1.0F, sprintPlaybackMultiplier);
            }
            requestedPlayback *= Math.max(0.0F, timerScale);
            stateName = active && requested != null
                    ? (verticalMovement
                    ? (intent.vertical() > 0.0F ? "vertical_up" : "vertical_down")
                    : submerged
                    ? (requestedPlayback < 0.0F
                    ? "underwater_backward"
                    : intent != null && intent.sprinting() ? "underwater_sprint" : "underwater")
                    : (requestedPlayback < 0.0F ? "surface_backward" : "surface"))
                    : "inactive";

            if (active && requested != null && requested != clip) {
                float normalized = clip == null
                        ? 0.0F
                        : positiveModulo(time, Math.max(0.0001F, clip.length())) / Math.max(0.0001F, clip.length());
                clip = requested;
                time = previousTime = normalized * Math.max(0.0001F, clip.length());
                poses.start(clip, time, playback, true, 0.2F);
            }

            playback = Mth.lerp(0.35F, playback, requestedPlayback);
            float inRate = Float.isNaN(entryRate) ? blendInRate : entryRate;
            blend = active && clip != null
                    ? Math.min(1.0F, blend + 0.05F * inRate)
                    : Math.max(0.0F, blend - 0.05F * blendOutRate);
            if (!active || blend >= 1.0F) entryRate = Float.NaN;
            if (clip != null) time += 0.05F * playback;
            poses.tick(0.05F, previousTime, time, playback);
            if (blend <= 0.0001F && previousBlend <= 0.0001F && !active) cancel();
        }

        private OverlayPose sample(String bone, float partialTick) {
            if (clip == null) return OverlayPose.none();
            return new OverlayPose(
                    poses.sample(bone, partialTick),
                    OneShotLayer.smootherStep(Mth.lerp(partialTick, previousBlend, blend))
            );
        }

        private String stateName() {
            return stateName;
        }

        private void cancel() {
            poses.clear();
            clip = null;
            blend = 0.0F;
            previousBlend = 0.0F;
            time = 0.0F;
            previousTime = 0.0F;
            playback = 0.0F;
            stateName = "inactive";
            entryRate = Float.NaN;
        }
    }

}
