package solletro.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import solletro.client.render.PlayerModelRoot;

public final class LocomotionController {
    private float previousForward;
    private float forward;
    private float previousBackward;
    private float backward;
    private float previousLeft;
    private float left;
    private float previousRight;
    private float right;
    private float strideDistance;
    private boolean alignmentActive;
    private boolean creativeFlying;
    private boolean climbing;
    private boolean crawling;
    private boolean falling;
    private boolean diving;
    private boolean diveLanding;
    private boolean swimming;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private boolean lavaDiving;
    private boolean lavaDiveContact;
    private boolean elytraFlying;
    private boolean passengerAnimating;
    private boolean spearChargeLeft;
    private boolean spearAttackLeft;
    private boolean tridentChargeLeft;
    private boolean tridentAttackLeft;
    private boolean heldItemPoseMirrored;
    private boolean heldItemPoseLeft;
    private ItemStack heldItemPoseStack = ItemStack.EMPTY;
    private ItemStack mainHandOverlayStack = ItemStack.EMPTY;
    private boolean mainHandOverlayLeft;
    private boolean itemIdleMirrored;
    private boolean itemIdleLeft;
    private ItemStack itemIdleStack = ItemStack.EMPTY;
    private boolean handInLeft;
    private boolean handInMirrored;
    private boolean miningMirrored;
    private boolean toolSwingMirrored;
    private boolean punchMirrored;
    private boolean handInOwnsPose = true;
    private boolean useItemActionMirrored;
    private boolean throwableThrowMirrored;
    private boolean throwableThrowLeft;
    private final RidingActionController ridingActions = new RidingActionController();
    private boolean ridingPassenger;
    private boolean musicMirrored;
    private boolean mapViewPoseMirrored;

    private final OneShotLayer punch = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer toolSwing = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer swordAttack = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer useItemAction = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer throwableThrow = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer hurt = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer handIn = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer itemSwitch = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer itemChangeLeft = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer itemChangeRight = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final HoldLayer spearCharge = new HoldLayer(8.0f, 6.0f);

    private final HoldLayer tridentCharge = new HoldLayer(8.0f, 6.0f);

    private final HoldLayer shieldPose = new HoldLayer(8.0f, 6.0f);

    private final OneShotLayer spearAttack = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final OneShotLayer tridentAttack = new OneShotLayer(8.0f, 6.0f, 0.0f, 0.33333334f);

    private final LoopLayer heldItemPose = new LoopLayer(8.0f, 6.0f, 1.0f, false);
    private final LoopLayer itemIdle = new LoopLayer(8.0f, 6.0f, 1.0f, false);
    private final LoopLayer mapViewPose = new LoopLayer(4.5f, 3.2f, 1.0f, false);
    private final LoopLayer musicListening = new LoopLayer(2.5f, 2.0f, 1.0f, false);

    private final LoopLayer mining = new LoopLayer(8.0f, 6.0f, 1.0f, true);

    private final LoopLayer eating = new LoopLayer(8.0f, 6.0f, 1.0f, false);
    private final LoopLayer drinking = new LoopLayer(8.0f, 6.0f, 1.0f, false);
    private boolean eatingLeft;
    private boolean drinkingLeft;

    private final PoseTransition stateTransition = new PoseTransition(6.0f);
    private final Map<String, Pose> lastRenderedPoses = new HashMap<>();
    private AnimationLibrary activeAnimationLibrary;

    private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
        private static OverlayPose none() {
            return new OverlayPose(AnimationLibrary.Pose.identity(), 0.0f);
        }
    }

    public record ItemPose(Vector3f position, Vector3f rotation, Vector3f scale) {
        public static ItemPose identity() {
            return new ItemPose(new Vector3f(), new Vector3f(), new Vector3f(1.0f, 1.0f, 1.0f));
        }
    }

    public ItemPose itemPose(final String bone, final float partialTick) {
        if (ridingPassenger) {
            final ClipSequencePlayer.Sample sampled = ridingActions.sample(bone, partialTick);
            final AnimationLibrary.Pose pose = ClipSequencePlayer.compose(AnimationLibrary.Pose.identity(), sampled, 0.0f);
            return new ItemPose(pose.position(), pose.rotation(), pose.scale());
        }
        final AnimationLibrary animations = activeAnimationLibrary;
        if (creativeFlying && !alignmentActive && !passengerAnimating) {
            final Pose flying = applyFlyingAttacks(Pose.identity(), bone, partialTick);
            return finishItemPose(bone, applyItemSequence(flying, bone, partialTick), partialTick);
        }
        if (!alignmentActive && !passengerAnimating && !crawling && !diving && !diveLanding && !waterDiveContact
                && !waterDiveLooping && !lavaDiving && !lavaDiveContact) {
            if (falling) {
                return finishItemPose(bone, applyItemSequence(Pose.identity(), bone, partialTick), partialTick);
            }
            Pose pose = Pose.identity();
            if (elytraFlying) {
                pose = applyElytraFirework(pose, bone, partialTick);
                pose = applyFlyingAttacks(pose, bone, partialTick);
                return finishItemPose(bone, applyItemSequence(pose, bone, partialTick), partialTick);
            }
            if (!swimming && !climbing) {
                final OverlayPose equipPose = withDeclarativeBlend(mainHandOverlayStack, "hand_in",
                        sampleHanded(handIn, bone, partialTick, handInMirrored), partialTick);
                OverlayPose heldPose = withDeclarativeBlend(heldItemPoseStack, "pose",
                        sampleHanded(heldItemPose, bone, partialTick, heldItemPoseMirrored), partialTick);
                heldPose = new OverlayPose(heldPose.pose,
                        HeldPoseRules.underAction(heldPose.weight, primaryActionCover(bone, partialTick)));
                final OverlayPose itemIdlePose = withDeclarativeBlend(itemIdleStack, "idle",
                        sampleHanded(itemIdle, bone, partialTick, itemIdleMirrored), partialTick);
                final OverlayPose useItemPose = sampleHanded(useItemAction, bone, partialTick, useItemActionMirrored);
                final OverlayPose throwableThrowPose = withDeclarativeBlend(mainHandOverlayStack, "throwable",
                        sampleHanded(throwableThrow, bone, partialTick, throwableThrowMirrored), partialTick);
                final boolean handInToHeldPose = handInOwnsPose && handIn.hasClip() && heldPose.weight > 1.0E-4f;
                final OverlayPose switchPose = itemSwitch.sample(bone, partialTick);
                final OverlayPose leftChangePose = itemChangeLeft.sample(bone, partialTick);
                final OverlayPose rightChangePose = itemChangeRight.sample(bone, partialTick);
                final boolean throwableReleaseOwnsPose = throwableThrow.hasClip();
                if (throwableReleaseOwnsPose) {
                    addExclusiveOverlays(pose, fadeUnderRelease(equipPose, throwableThrowPose),
                            fadeUnderRelease(heldPose, throwableThrowPose), throwableThrowPose);
                } else if (handInToHeldPose) {
                    addExclusiveOverlays(pose, handInForHandoff(bone, partialTick), heldPose);
                } else {
                    addOverlay(pose, equipPose);
                }
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "hand_in", handInLeft, bone,
                        handIn.clip, handIn.renderTime(partialTick), equipPose.weight);
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "throwable", throwableThrowLeft,
                        bone, throwableThrow.clip, throwableThrow.renderTime(partialTick), throwableThrowPose.weight);
                addOverlay(pose, switchPose);
                addOverlay(pose, leftChangePose);
                addOverlay(pose, rightChangePose);
                addOverlay(pose, sampleHanded(musicListening, bone, partialTick, musicMirrored));
                if (!throwableReleaseOwnsPose && !handInToHeldPose) {
                    addOverlay(pose, heldPose);
                }
                pose = applyConfiguredOverlays(pose, animations, heldItemPoseStack, "pose", heldItemPoseLeft, bone,
                        heldItemPose.clip, heldItemPose.renderTime(partialTick), heldPose.weight);
                addOverlay(pose, itemIdlePose);
                pose = applyConfiguredOverlays(pose, animations, itemIdleStack, "idle", itemIdleLeft, bone,
                        itemIdle.clip, itemIdle.renderTime(partialTick), itemIdlePose.weight);
                addOverlay(pose, sampleHanded(mapViewPose, bone, partialTick, mapViewPoseMirrored));
                final OverlayPose miningItemPose = withDeclarativeBlend(mainHandOverlayStack, "mining",
                        sampleHanded(mining, bone, partialTick, miningMirrored), partialTick);
                final OverlayPose toolSwingItemPose = withDeclarativeBlend(mainHandOverlayStack, "attack",
                        sampleHanded(toolSwing, bone, partialTick, toolSwingMirrored), partialTick);
                final OverlayPose punchItemPose = withDeclarativeBlend(mainHandOverlayStack, "attack",
                        sampleHanded(punch, bone, partialTick, punchMirrored), partialTick);
                final OverlayPose swordAttackItemPose = withDeclarativeBlend(mainHandOverlayStack, "attack",
                        swordAttack.sample(bone, partialTick), partialTick);
                if (!throwableReleaseOwnsPose) {
                    addExclusiveActionOverlays(pose, miningItemPose, toolSwingItemPose, punchItemPose,
                            swordAttackItemPose);
                }
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "mining", mainHandOverlayLeft,
                        bone, mining.clip, mining.renderTime(partialTick), miningItemPose.weight);
                pose = applyActiveAttackOverlays(pose, animations, bone, partialTick, toolSwingItemPose, punchItemPose,
                        swordAttackItemPose);
                addConsumptionOverlay(pose, bone, sampleConsumption(eating, bone, partialTick, eatingLeft));
                addConsumptionOverlay(pose, bone, sampleConsumption(drinking, bone, partialTick, drinkingLeft));
                if (!throwableReleaseOwnsPose) {
                    addOverlay(pose, useItemPose);
                }
                pose = applyCrossbowVisual(pose, bone, partialTick);
                addOverlay(pose, sampleHanded(spearCharge, bone, partialTick, spearChargeLeft));
                addOverlay(pose, sampleHanded(spearAttack, bone, partialTick, spearAttackLeft));
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "spear", spearChargeLeft, bone,
                        spearCharge.clip, spearCharge.renderTime(partialTick), spearCharge.renderWeight(partialTick));
                addOverlay(pose, sampleHanded(tridentCharge, bone, partialTick, tridentChargeLeft));
                addOverlay(pose, sampleHanded(tridentAttack, bone, partialTick, tridentAttackLeft));
                pose = applyConfiguredOverlays(pose, animations, mainHandOverlayStack, "trident", tridentChargeLeft,
                        bone, tridentCharge.clip, tridentCharge.renderTime(partialTick),
                        tridentCharge.renderWeight(partialTick));
                pose = applySpyglassPose(pose, bone, partialTick);
                addOverlay(pose, shieldPose.sample(bone, partialTick));
                addOverlay(pose, hurt.sample(bone, partialTick));
                pose = applyItemSequence(pose, bone, partialTick);
                pose = stateTransition.apply(bone, pose, partialTick);
                lastRenderedPoses.put(bone, pose.copy());
                final Vector3f scale = new Vector3f(pose.scaleDelta).add(1.0f, 1.0f, 1.0f);
                // While an equip or item-change clip plays, its scale replaces the blended one.
                if (handIn.isPlaying()) {
                    scale.set(equipPose.pose.scale());
                } else if (itemSwitch.isPlaying()) {
                    scale.set(switchPose.pose.scale());
                } else if (itemChangeLeft.isPlaying() && "left_item".equals(bone)) {
                    scale.set(leftChangePose.pose.scale());
                } else if (itemChangeRight.isPlaying() && "right_item".equals(bone)) {
                    scale.set(rightChangePose.pose.scale());
                }
                return new ItemPose(new Vector3f(pose.position), new Vector3f(pose.rotation), scale);
            }
            pose = applyRetainedAction(pose, bone, "mining", mining.clip, miningMirrored,
                    sampleHanded(mining, bone, partialTick, miningMirrored));
            pose = applyRetainedAttacks(pose, bone, partialTick, false);
            addOverlay(pose, sampleHanded(useItemAction, bone, partialTick, useItemActionMirrored));
            return finishItemPose(bone, applyItemSequence(pose, bone, partialTick), partialTick);
        }
        return finishItemPose(bone, applyItemSequence(Pose.identity(), bone, partialTick), partialTick);
    }

    private ItemPose finishItemPose(final String bone, final Pose pose, final float partialTick) {
        final Pose renderedPose = stateTransition.apply(bone, pose, partialTick);
        lastRenderedPoses.put(bone, renderedPose.copy());
        return new ItemPose(new Vector3f(renderedPose.position), new Vector3f(renderedPose.rotation),
                new Vector3f(renderedPose.scaleDelta).add(1.0f, 1.0f, 1.0f));
    }

    private List<WeightedClip> buildGroundBlend(final AnimationLibrary animations, final float partialTick,
            final float renderPhase, final float renderMotion, final float renderSprint,
            final float renderWalkStrength) {
        final List<WeightedClip> clips = new ArrayList<>(7);
        add(clips, poseIdleForCurrentState(animations), 1.0f - renderMotion);
        float forwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousForward, forward));
        float backwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousBackward, backward));
        float leftWeight = Math.max(0.0f, Mth.lerp(partialTick, previousLeft, left));
        float rightWeight = Math.max(0.0f, Mth.lerp(partialTick, previousRight, right));
        final float directionTotal = forwardWeight + backwardWeight + leftWeight + rightWeight;
        // Direction weights together add up to the motion amount.
        if (directionTotal > 1.0E-4f) {
            final float scale = renderMotion / directionTotal;
            forwardWeight *= scale;
            backwardWeight *= scale;
            leftWeight *= scale;
            rightWeight *= scale;
        }
        final AnimationLibrary.Clip sprintOverlay = animations.action("walking_sprint_overlay");
        if (sprintOverlay != null) {
            final MovementTuning.Directions sprintDirections = MovementTuning.sprintDirections(forwardWeight,
                    backwardWeight, leftWeight, rightWeight, renderSprint);
            forwardWeight = sprintDirections.forward();
            backwardWeight = sprintDirections.backward();
            leftWeight = sprintDirections.left();
            rightWeight = sprintDirections.right();
        }
        final Map<String, Float> variables = new HashMap<>();
        variables.put("limb_speed", renderMotion);
        variables.put("crouch_modifier", crouch.renderAmount(partialTick));
        variables.put("sprint_weight", renderSprint);
        variables.put("rare_run", rareRunActive ? 1.0f : 0.0f);
        variables.put("sprint_elapsed", Mth.lerp(partialTick, previousSprintElapsed, sprintElapsed));
        variables.put("locomotion_phase", renderPhase);
        variables.put("stride_distance", Mth.lerp(partialTick, previousStrideDistance, strideDistance));
        variables.put("forward", forwardWeight);
        variables.put("backward", backwardWeight);
        variables.put("left", leftWeight);
        variables.put("right", rightWeight);
        addLocomotion(clips, animations, "walk_forward", forwardWeight * (1.0f - renderSprint), variables);
        addLocomotion(clips, animations, "run_forward", forwardWeight * renderSprint, variables);
        addLocomotion(clips, animations, "walk_backward", backwardWeight, variables,
                animations.numericSetting("walking", "reverse_backward", 0.0f) > 0.5f ? "reverse_cycle"
                        : "normalized_blend");
        addLocomotion(clips, animations, "sidestep_left", leftWeight, variables);
        addLocomotion(clips, animations, "sidestep_right", rightWeight, variables);
        if (sprintOverlay != null && renderSprint * renderMotion > 1.0E-4f) {
            clips.add(new WeightedClip(sprintOverlay, renderSprint * renderMotion, "sprint_overlay", "additive_sprint",
                    false));
        }
        return clips;
    }

    private List<WeightedClip> buildCrawlBlend(final AnimationLibrary animations, final float partialTick,
            final float renderCrawlSpeed) {
        final List<WeightedClip> clips = new ArrayList<>(4);
        float forwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlForward, crawlForward));
        float backwardWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlBackward, crawlBackward));
        float leftWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlLeft, crawlLeft));
        float rightWeight = Math.max(0.0f, Mth.lerp(partialTick, previousCrawlRight, crawlRight));
        float total = forwardWeight + backwardWeight + leftWeight + rightWeight;
        // Without any direction the crawl falls back to the forward clip.
        if (total <= 1.0E-4f) {
            total = 1.0f;
            forwardWeight = 1.0f;
        }
        forwardWeight /= total;
        backwardWeight /= total;
        leftWeight /= total;
        rightWeight /= total;
        final Map<String, Float> variables = new HashMap<>();
        variables.put("limb_speed", renderCrawlSpeed);
        variables.put("crouch_modifier", 1.0f);
        variables.put("sprint_weight", 0.0f);
        variables.put("forward", forwardWeight);
        variables.put("backward", backwardWeight);
        variables.put("left", leftWeight);
        variables.put("right", rightWeight);
        addLocomotion(clips, animations, "crawl_forward", forwardWeight, variables, "crawl_root_relative");
        addLocomotion(clips, animations, "crawl_backward", backwardWeight, variables, "crawl_root_relative");
        addLocomotion(clips, animations, "crawl_left", leftWeight, variables, "crawl_root_relative");
        addLocomotion(clips, animations, "crawl_right", rightWeight, variables, "crawl_root_relative");
        return clips;
    }

    private static void addLocomotion(final List<WeightedClip> clips, final AnimationLibrary animations,
            final String action, final float baseWeight, final Map<String, Float> sharedVariables) {
        addLocomotion(clips, animations, action, baseWeight, sharedVariables, "normalized_blend");
    }

    private static void addLocomotion(final List<WeightedClip> clips, final AnimationLibrary animations,
            final String action, final float baseWeight, final Map<String, Float> sharedVariables,
            final String mode) {
        if (baseWeight <= 1.0E-4f) {
            return;
        }
        final Map<String, Float> variables = new HashMap<>(sharedVariables);
        variables.put("direction_weight", baseWeight);
        for (final AnimationLibrary.LocomotionClip candidate : animations.locomotion(action, variables)) {
            final float weight = baseWeight * candidate.multiplier();
            if (candidate.clip() != null && weight > 1.0E-4f) {
                clips.add(new WeightedClip(candidate.clip(), weight, "ground", mode, false, candidate.overlays(),
                        candidate.reverse()));
                if (candidate.add() != null) {
                    clips.add(new WeightedClip(candidate.add(), weight, "ground_add", "additive_gait", false,
                            List.of(), candidate.reverse()));
                }
            }
        }
    }

    private AnimationLibrary.Clip poseIdleForCurrentState(final AnimationLibrary animations) {
        if (creativeFlying) {
            return animations.poseIdle("creative_fly");
        }
        if (diving) {
            return animations.action("idle");
        }
        if (falling) {
            return animations.poseIdle("falling");
        }
        if (climbing) {
            return animations.poseIdle("climb_up");
        }
        if (walkOnWater.isActive()) {
            return animations.poseIdle("walk_on_water");
        }
        if (fence.isActive()) {
            return animations.poseIdle("fence");
        }
        if (crouch.isActive() && !crouch.singlePose()) {
            return animations.poseIdle("crouch");
        }
        return animations.action("idle");
    }

    public void applyClip(final PlayerModel model, final AnimationLibrary.Clip clip, final float time) {
        PlayerModelRoot.reset(model);
        applyClipBone(PlayerModelRoot.root(model), clip, "root", time);
        applyClipBone(model.head, clip, "head", time);
        applyClipBone(model.body, clip, "body", time);
        applyClipBone(model.rightArm, clip, "right_arm", time);
        applyClipBone(model.leftArm, clip, "left_arm", time);
        applyClipBone(model.rightLeg, clip, "right_leg", time);
        applyClipBone(model.leftLeg, clip, "left_leg", time);
        faceBones.clear();
        for (final String bone : clip.bones().keySet()) {
            if (bone.startsWith("face_")) {
                final Vector3f position = clip.sample(bone, time).position();
                // Face bones resting at the origin are left out.
                if (!(Math.abs(position.x) > 1.0E-5f) && !(Math.abs(position.y) > 1.0E-5f)) {
                    continue;
                }
                faceBones.put(bone, new float[]{position.x, position.y});
            }
        }
        faceBonesAt = System.nanoTime();
    }

    private static void applyClipBone(final ModelPart part, final AnimationLibrary.Clip clip, final String bone,
            final float time) {
        apply(part, Pose.from(clip.sample(bone, time)));
    }

    private void applyPair(final ModelPart main, final ModelPart overlay, final String bone,
            final List<WeightedClip> ground, final float renderPhase, final float renderIdlePhase,
            final float partialTick, final float landingLocomotionWeight) {
        final Pose pose = composePose(bone, ground, renderPhase, renderIdlePhase, partialTick,
                landingLocomotionWeight);
        lastRenderedPoses.put(bone, pose.copy());
        apply(main, pose);
    }

    private void applyBone(final ModelPart part, final String bone, final List<WeightedClip> ground,
            final float renderPhase, final float renderIdlePhase, final float partialTick,
            final float landingLocomotionWeight) {
        final Pose pose = composePose(bone, ground, renderPhase, renderIdlePhase, partialTick,
                landingLocomotionWeight);
        lastRenderedPoses.put(bone, pose.copy());
        apply(part, pose);
    }
}
