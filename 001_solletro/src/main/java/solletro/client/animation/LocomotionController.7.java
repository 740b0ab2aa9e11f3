package solletro.client.animation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/** Raises idle and movement into a single smooth player-pose signal. */
public final class LocomotionController {
    private float previousGaitAmplitude = 1.0F;
    private float gaitAmplitude = 1.0F;
    private float previousBlockingStrideScale = 1.0F;
    private float blockingStrideScale = 1.0F;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private AnimationLibrary.Clip waterEntryHold;
    private float previousElytraHighSpeed;
    private float elytraHighSpeed;
    private boolean previousInWater;
    private boolean crossbowChargeIdleActive;
    private ItemStack mainHandOverlayStack = ItemStack.EMPTY;
    private boolean mainHandOverlayLeft;
    private boolean toolSwingMirrored;
    private boolean punchMirrored;
    private boolean useItemActionMirrored;
    private final ItemSequenceController itemSequence = new ItemSequenceController();
    private final ItemUseController itemUse = new ItemUseController();
    private final WorldInteractionController worldInteraction = new WorldInteractionController();

    private record WeightedClip(
            AnimationLibrary.Clip clip,
            float weight,
            String layer,
            String mode,
            boolean idleClock,
            List<AnimationLibrary.ResolvedOverlay> overlays,
            boolean reverse) {
        private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock,
                List<AnimationLibrary.ResolvedOverlay> overlays) {
            this(clip, weight, layer, mode, idleClock, overlays, false);
        }

        private WeightedClip(AnimationLibrary.Clip clip, float weight, String layer, String mode, boolean idleClock) {
            this(clip, weight, layer, mode, idleClock, List.of());
        }
    }

    private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
        private static OverlayPose none() {
            return new OverlayPose(AnimationLibrary.Pose.identity(), 0.0F);
        }
    }

    private Pose applyItemSequence(Pose base, String bone, float partialTick) {
        base = Pose.from(itemUse.apply(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                bone, partialTick));
        base = Pose.from(shieldReaction.apply(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                bone, partialTick));
        ClipSequencePlayer.Sample sampled = itemSequence.sample(bone, partialTick);
        if (sampled.weight() <= 0.00001F) {
            return applyWorldInteraction(base, bone, partialTick);
        }
        Pose result = Pose.from(ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                sampled,
                itemSequenceRetain(bone, partialTick)));
        return applyWorldInteraction(result, bone, partialTick);
    }

    private Pose applyWaterEntryRecovery(Pose base, String bone, float partialTick) {
        if (previousInWater && !waterDiveContact && !waterDiveLooping) {
            base = blendOverride(base, waterDivePose.sample(bone, partialTick));
            if (waterEntryHold != null && waterDiveLoop.clip != null) {
                return waterDiveLoopPose(base, bone, partialTick);
            }
            return blendOverride(base, waterDiveLoop.sample(bone, partialTick));
        }
        return base;
    }

    private float itemSequenceRetain(String bone, float partialTick) {
        if (("right_arm".equals(bone) || "left_arm".equals(bone))
                && HeldPoseRules.holdsWithBothHands(itemSequence.playingClip())) {
            return 0.0F;
        }
        return isItemAttachmentBone(bone) ? 0.0F : itemSequence.retain(bone, partialTick);
    }

    private void keepArmOnLean(Pose pose, String bone, float partialTick) {
        ClipSequencePlayer.Sample lean = crouch.sample("body", partialTick);
        if (lean.weight() <= 0.0001F) {
            return;
        }
        float kept = 1F;
        ClipSequencePlayer.Sample sampled = itemSequence.sample(bone, partialTick);
        float sequenceWeight = Mth.clamp(sampled.weight(), 0F, 1F);
        if (sequenceWeight > 0.00001F) {
            float retain = Mth.clamp(sampled.retention(itemSequenceRetain(bone, partialTick)), 0F, 1F);
            kept *= 1F - sequenceWeight * (1F - retain);
        }
        ClipSequencePlayer.Sample interaction = worldInteraction.sample(bone, partialTick);
        if (interaction.weight() > 0.00001F) {
            kept *= 1F - Mth.clamp(interaction.weight(), 0F, 1F);
        }
        float cover = 1F - kept;
        if (cover <= 0.0001F) {
            return;
        }
        pose.position.add(MovementTuning.shoulderOnLean(MovementTuning.armPivot("left_arm".equals(bone)),
                pose.position, lean.pose().rotation(), lean.pose().position(), lean.weight()).mul(cover));
    }

    private Pose applyWorldInteraction(Pose base, String bone, float partialTick) {
        ClipSequencePlayer.Sample sample = worldInteraction.sample(bone, partialTick);
        if (sample.weight() <= 0.00001F) {
            return base;
        }
        return Pose.from(ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                sample, 0F));
    }

    private OverlayPose sampleElytraLoop(String bone, float partialTick) {
        OverlayPose normal = elytraNormal.sample(bone, partialTick);
        OverlayPose fast = elytraHighSpeedLoop.sample(bone, partialTick);
        float speedWeight = OneShotLayer.smootherStep(
                Mth.lerp(partialTick, previousElytraHighSpeed, elytraHighSpeed));
        if (normal.weight <= 0.0001F) {
            return fast;
        }
        if (fast.weight <= 0.0001F) {
            return normal;
        }
        Pose blended = Pose.from(normal.pose);
        blendPose(blended, Pose.from(fast.pose), speedWeight);
        return new OverlayPose(new AnimationLibrary.Pose(
                new Vector3f(blended.position),
                new Vector3f(blended.rotation),
                new Vector3f(blended.scaleDelta).add(1, 1, 1)), Math.max(normal.weight, fast.weight));
    }

    private Pose applyElytraFirework(Pose base, String bone, float partialTick) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone) && !"right_item".equals(bone)) {
            return base;
        }
        OverlayPose hold = elytraHoldFirework.sample(bone, partialTick);
        OverlayPose use = elytraUseFirework.sample(bone, partialTick);
        if (hold.weight <= 0.0001F && use.weight <= 0.0001F) {
            return base;
        }
        Pose action = hold.weight > 0.0001F ? Pose.from(hold.pose) : Pose.from(use.pose);
        if (use.weight > 0.0001F && hold.weight > 0.0001F) {
            blendPose(action, Pose.from(use.pose), use.weight);
        }
        return blendPose(base, action, Math.max(hold.weight, use.weight));
    }

    private Pose sampleGround(
            String bone,
            List<WeightedClip> clips,
            float phase,
            float idlePhase,
            float partialTick) {
        return sampleGround(bone, clips, phase, idlePhase, partialTick, false);
    }

    private Pose sampleGround(
            String bone,
            List<WeightedClip> clips,
            float phase,
            float idlePhase,
            float partialTick,
            boolean carry) {
        Pose result = Pose.identity();
        Pose movement = Pose.identity();
        Pose additive = Pose.identity();
        float total = 0.0F;
        for (WeightedClip weighted : clips) {
            if (weighted.clip == null || weighted.weight <= 0.0001F) {
                continue;
            }
            float samplePhase = weighted.idleClock
                    ? idlePhase
                    : MovementTuning.gaitPhase(phase, weighted.reverse);
            if ("reverse_cycle".equals(weighted.mode)) {
                samplePhase = -samplePhase;
            }
            float time = samplePhase * weighted.clip.length();
            AnimationLibrary.Pose sampled = carry
                    ? weighted.clip.sampleCarry(bone, time)
                    : weighted.overlays.isEmpty()
                    ? weighted.clip.sample(bone, time)
                    : ClipSequencePlayer.current(
                            weighted.clip, weighted.overlays, true, Map.of(), bone, time, time).pose();
            boolean additiveLayer = "additive_sprint".equals(weighted.mode)
                    || "additive_gait".equals(weighted.mode);
            boolean gait = !weighted.idleClock
                    && "normalized_blend".equals(weighted.mode);
            Pose target = additiveLayer ? additive : gait ? movement : result;
            target.position.add(new Vector3f(sampled.position()).mul(weighted.weight));
            Vector3f sampledRotation = new Vector3f(sampled.rotation());
            if ("root".equals(bone) && "crawl_root_relative".equals(weighted.mode)) {
                sampledRotation.x -= weighted.clip.sample("root", 0.0F).rotation().x;
            }
            target.rotation.add(MovementTuning.shortWay(sampledRotation).mul(weighted.weight));
            target.scaleDelta.add(new Vector3f(sampled.scale()).sub(1, 1, 1).mul(weighted.weight));
            if (!additiveLayer) {
                total += weighted.weight;
            }
        }
        if (total > 1.0001F) {
            result.position.div(total);
            result.rotation.div(total);
            result.scaleDelta.div(total);
            movement.position.div(total);
            movement.rotation.div(total);
            movement.scaleDelta.div(total);
        }
        float strideScale = bone.equals("left_leg") || bone.equals("right_leg")
                ? Mth.lerp(partialTick, previousBlockingStrideScale, blockingStrideScale)
                : 1.0F;
        result.add(movement, Mth.lerp(partialTick, previousGaitAmplitude, gaitAmplitude) * strideScale);
        result.add(additive, strideScale);
        return result;
    }

    private final CrouchSequenceController crouch = new CrouchSequenceController();
    private final OneShotLayer waterDivePose = new OneShotLayer(8.0F, 6.0F, 0F, 0F);
    private final LoopLayer waterDiveLoop = new LoopLayer(8.0F, 6.0F, 1F, false);
    private final LoopLayer elytraNormal = new LoopLayer(8.0F, 6.0F, 1F, false);
    private final LoopLayer elytraHighSpeedLoop = new LoopLayer(8.0F, 6.0F, 1F, false);
    private final HoldLayer elytraHoldFirework = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer elytraUseFirework = new OneShotLayer(8.0F, 6.0F, 0F, 0.33333334F);
    private final OneShotLayer punch = new OneShotLayer(8.0F, 6.0F, 0F, 0.33333334F);
    private final OneShotLayer toolSwing = new OneShotLayer(8.0F, 6.0F, 0F, 0.33333334F);
    private final OneShotLayer swordAttack = new OneShotLayer(8.0F, 6.0F, 0F, 0.33333334F);
    private final OneShotLayer useItemAction = new OneShotLayer(8.0F, 6.0F, 0F, 0.33333334F);
    private final OneShotLayer crossbowCharge = new OneShotLayer(8.0F, 6.0F, 0F, 0F);
    private final HoldLayer crossbowChargeIdle = new HoldLayer(8.0F, 6.0F);
    private final OneShotLayer crossbowShoot = new OneShotLayer(8.0F, 6.0F, 0F, 0.33333334F);
    private final ShieldReactionController shieldReaction = new ShieldReactionController();
    private final ClipSequencePlayer crossbowVisual = new ClipSequencePlayer();
    private String crossbowVisualPhase = "";
    private long crossbowVisualCycle;

    private final Map<String, DeclarativeBlendState> declarativeBlends = new HashMap<>();
    private final Map<String, Double> expressionVariables = new HashMap<>();
    private final Map<String, Boolean> expressionBooleanVariables = new HashMap<>();
    private AnimationExpression.Context expressionContext = AnimationExpression.EMPTY;
    private AnimationLibrary activeAnimationLibrary;

    private void tickCrossbowVisual(boolean allowed, boolean using, boolean held, boolean charged,
            AnimationLibrary.Clip idleClip, AnimationLibrary.Clip chargedClip) {
        AnimationLibrary.Clip next = null;
        String phase = "";
        boolean loop = false;
        long cycle = 0L;
        float time = 0.0F;
        if (allowed) {
            if (using) {
                phase = crossbowChargeIdleActive ? "hold" : "charge";
                next = crossbowChargeIdleActive ? crossbowChargeIdle.clip : crossbowCharge.clip;
                time = crossbowChargeIdleActive ? crossbowChargeIdle.time : crossbowCharge.time;
                cycle = crossbowChargeIdleActive ? crossbowChargeIdle.activationCycle : crossbowCharge.activationCycle;
            } else if (crossbowShoot.isPlaying()) {
                phase = "shoot";
                next = crossbowShoot.clip;
                time = crossbowShoot.time;
                cycle = crossbowShoot.activationCycle;
            } else if (held) {
                phase = charged ? "charged" : "idle";
                next = charged ? chargedClip : idleClip;
                loop = next != null && next.loop();
            }
        }
        // Restart the visual whenever the phase, clip or activation changes.
        if (!phase.equals(crossbowVisualPhase) || next != crossbowVisual.clip() || cycle != crossbowVisualCycle) {
            crossbowVisual.play(next, List.of(), loop, 0.16F, phase.equals("hold"));
            crossbowVisualPhase = phase;
            crossbowVisualCycle = cycle;
        }
        crossbowVisual.tick(0.05F);
        if (next != null && (using || phase.equals("shoot"))) {
            crossbowVisual.seek(time);
        }
    }

    private Pose applyCrossbowVisual(Pose base, String bone, float partialTick) {
        AnimationLibrary.Pose result = ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(base.position, base.rotation, new Vector3f(base.scaleDelta).add(1, 1, 1)),
                crossbowVisual.sample(bone, partialTick), 1F);
        return Pose.from(result);
    }

    private static Pose blendOverride(Pose base, OverlayPose override) {
        float weight = Mth.clamp(override.weight, 0F, 1F);
        if (weight <= 0.0001F) {
            return base;
        }
        return blendPose(base, Pose.from(override.pose), weight);
    }

    private static void addOverlay(Pose base, OverlayPose overlay) {
        float weight = Mth.clamp(overlay.weight, 0F, 1F);
        if (weight > 0.0001F) {
            base.add(Pose.from(overlay.pose), weight);
        }
    }

    private float actionBaseRetain(String type, String bone) {
        return activeAnimationLibrary == null ? Float.NaN
                : activeAnimationLibrary.basePoseRetention(mainHandOverlayStack, type)
                .value(bone, mainHandOverlayLeft);
    }

    private Pose applyRetainedAction(
            Pose base, String bone, String type, AnimationLibrary.Clip clip,
            boolean mirror, OverlayPose action) {
        float retain = actionBaseRetain(type, bone);
        if (!Float.isFinite(retain)) {
            addOverlay(base, action);
            return base;
        }
        if (!ClipSequencePlayer.hasTrack(clip, mirror ? oppositeBone(bone) : bone)) {
            return base;
        }
        return composeRetained(base, new ClipSequencePlayer.Sample(
                action.pose, action.weight, retain));
    }

    private static Pose composeRetained(Pose base, ClipSequencePlayer.Sample action) {
        return Pose.from(ClipSequencePlayer.compose(
                new AnimationLibrary.Pose(
                        base.position, base.rotation, new Vector3f(base.scaleDelta).add(1F, 1F, 1F)),
                action, 1F));
    }

    private Pose applyRetainedAttacks(Pose base, String bone, float partialTick) {
        return applyRetainedAttacks(base, bone, partialTick, true);
    }

    private Pose applyFlyingAttacks(Pose pose, String bone, float partialTick) {
        if ("head".equals(bone)) {
            return applySpyglassPose(pose, bone, partialTick);
        }
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone) && !isItemAttachmentBone(bone)) {
            return pose;
        }
        OneShotLayer[] layers = {toolSwing, punch, swordAttack, useItemAction};
        boolean[] mirrors = {toolSwingMirrored, punchMirrored, false, useItemActionMirrored};
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].hasClip()
                    && ClipSequencePlayer.hasTrack(layers[i].clip, mirrors[i] ? oppositeBone(bone) : bone)) {
                pose = blendOverride(pose, sampleHanded(layers[i], bone, partialTick, mirrors[i]));
            }
        }
        return applyHandItemUse(pose, bone, partialTick);
    }

    private Pose applyRetainedAttacks(
            Pose base, String bone, float partialTick, boolean declarative) {
        OverlayPose[] poses = {
                sampleHanded(toolSwing, bone, partialTick, toolSwingMirrored),
                sampleHanded(punch, bone, partialTick, punchMirrored),
                swordAttack.sample(bone, partialTick)
        };
        if (declarative) {
            for (int i = 0; i < poses.length; i++) {
                poses[i] = withDeclarativeBlend(
                        mainHandOverlayStack, "attack", poses[i], partialTick);
            }
        }
        float retain = actionBaseRetain("attack", bone);
        if (!Float.isFinite(retain)) {
            for (OverlayPose pose : poses) {
                addOverlay(base, pose);
            }
            return base;
        }
        AnimationLibrary.Clip[] clips = {toolSwing.clip, punch.clip, swordAttack.clip};
        boolean[] mirrors = {toolSwingMirrored, punchMirrored, false};
        AnimationLibrary.Pose combined = AnimationLibrary.Pose.identity();
        float weight = 0F;
        for (int i = 0; i < poses.length; i++) {
            if (poses[i].weight <= 0.00001F
                    || !ClipSequencePlayer.hasTrack(clips[i], mirrors[i] ? oppositeBone(bone) : bone)) {
                continue;
            }
            float nextWeight = weight + poses[i].weight;
            combined = ClipSequencePlayer.mix(combined, poses[i].pose, poses[i].weight / nextWeight);
            weight = nextWeight;
        }
        return composeRetained(base, new ClipSequencePlayer.Sample(combined, weight, retain));
    }

    private void tickDeclarativeBlend(
            AnimationLibrary animations, ItemStack stack, String type, boolean active) {
        ItemAnimationBindings.BlendBinding binding = animations.blendingFor(stack, type);
        String key = declarativeBlendKey(stack, type);
        if (binding == null) {
            declarativeBlends.remove(key);
            return;
        }
        declarativeBlends.computeIfAbsent(
                        key, ignored -> new DeclarativeBlendState(binding))
                .tick(binding, active,
                        scopedExpressionContext(type, declarativeBlends.get(key).cycle()));
    }

    private OverlayPose withDeclarativeBlend(
            ItemStack stack, String type, OverlayPose pose, float partialTick) {
        DeclarativeBlendState state = declarativeBlends.get(declarativeBlendKey(stack, type));
        if (state == null) {
            return pose;
        }
        return new OverlayPose(pose.pose, pose.weight * state.renderWeight(partialTick));
    }

    private void updateExpressionVariables(AnimationLibrary animations) {
        List<ItemAnimationBindings.VariableBinding> bindings = animations.variables();
        if (bindings.isEmpty()) {
            expressionVariables.clear();
            expressionBooleanVariables.clear();
            return;
        }
        Set<String> declared = new HashSet<>();
        for (ItemAnimationBindings.VariableBinding binding : bindings) {
            declared.add(binding.name());
        }
        expressionVariables.keySet().removeIf(name -> !declared.contains(name));
        expressionBooleanVariables.keySet().removeIf(name -> !declared.contains(name));
        Set<String> cyclic = cyclicVariableNames(bindings);
        AnimationExpression.Context variablesContext = new VariableExpressionContext(
                expressionContext, expressionVariables, expressionBooleanVariables);
        for (ItemAnimationBindings.VariableBinding binding : bindings) {
            if (cyclic.contains(binding.name())) {
                if (binding.bool()) {
                    expressionBooleanVariables.putIfAbsent(binding.name(), false);
                } else {
                    expressionVariables.putIfAbsent(binding.name(), 0D);
                }
                continue;
            }
            if (binding.bool()) {
                boolean previous = expressionBooleanVariables.getOrDefault(binding.name(), false);
                expressionBooleanVariables.put(binding.name(), AnimationExpression.bool(
                        binding.expression(), variablesContext, previous));
            } else {
                double previous = expressionVariables.getOrDefault(binding.name(), 0D);
                float resolved = AnimationExpression.number(
                        binding.expression(), variablesContext, (float) previous);
                if (Float.isFinite(resolved)) {
                    expressionVariables.put(binding.name(), (double) resolved);
                }
            }
        }
        expressionContext = variablesContext;
    }

    private static Set<String> cyclicVariableNames(List<ItemAnimationBindings.VariableBinding> bindings) {
        Map<String, ItemAnimationBindings.VariableBinding> latest = new HashMap<>();
        for (ItemAnimationBindings.VariableBinding binding : bindings) {
            latest.put(binding.name(), binding);
        }
        Map<String, Integer> state = new HashMap<>();
        Set<String> cyclic = new HashSet<>();
        for (String name : latest.keySet()) {
            findCyclicVariableDependencies(name, latest, state, cyclic);
        }
        return cyclic;
    }

    private record VariableExpressionContext(
            AnimationExpression.Context base,
            Map<String, Double> numbers,
            Map<String, Boolean> booleans) implements AnimationExpression.Context {
        @Override
        public Double number(String name) {
            return name != null && name.startsWith("var.") ? numbers.get(name) : base.number(name);
        }

        @Override
        public Boolean bool(String name) {
            return name != null && name.startsWith("varb.") ? booleans.get(name) : base.bool(name);
        }

        @Override
        public long randomSeed() {
            return base.randomSeed();
        }
    }

}
