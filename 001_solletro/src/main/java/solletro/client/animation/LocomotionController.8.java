package solletro.client.animation;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public final class LocomotionController {
    private ItemStack mainHandOverlayStack = ItemStack.EMPTY;

    private boolean mainHandOverlayLeft;

    private boolean handInMirrored;

    private final OneShotLayer punch = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

    private final OneShotLayer toolSwing = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

    private final OneShotLayer swordAttack = new OneShotLayer(8.0F, 6.0F, 0.0F, 0.33333334F);

    private final OneShotLayer handIn = new OneShotLayer(
            8.0F,
            6.0F,
            0.0F,
            0.33333334F
    );

    private AnimationExpression.Context expressionContext = AnimationExpression.EMPTY;

    private OverlayPose handInForHandoff(String bone, float partialTick) {
        OverlayPose handIn = sampleHanded(this.handIn, bone, partialTick, this.handInMirrored);
        return withDeclarativeBlend(
                this.mainHandOverlayStack,
                "hand_in",
                new OverlayPose(handIn.pose, this.handIn.renderBlend(partialTick)),
                partialTick
        );
    }

    private static void addExclusiveActionOverlays(Pose base, OverlayPose... overlays) {
        int active = 0;
        float total = 0.0F;
        for (OverlayPose overlay : overlays) {
            float weight = Math.max(0.0F, overlay.weight);
            if (weight > 0.0001F) {
                active++;
            }
            total += weight;
        }
        if (active < 2 || total <= 0.0001F) {
            for (OverlayPose overlay : overlays) {
                addOverlay(base, overlay);
            }
            return;
        }
        for (OverlayPose overlay : overlays) {
            float weight = Math.max(0.0F, overlay.weight);
            if (weight > 0.0001F) {
                base.add(Pose.from(overlay.pose), weight / total);
            }
        }
    }

    // Visit states: 0 = unvisited, 1 = in progress, 2 = done.
    private static boolean findCyclicVariableDependencies(
            String name,
            Map<String, ItemAnimationBindings.VariableBinding> bindings,
            Map<String, Integer> visitState,
            Set<String> cyclic
    ) {
        int state = visitState.getOrDefault(name, 0);
        if (state == 1) {
            cyclic.add(name);
            return true;
        }
        if (state == 2) {
            return cyclic.contains(name);
        }
        visitState.put(name, 1);
        boolean dependsOnCycle = false;
        ItemAnimationBindings.VariableBinding binding = bindings.get(name);
        if (binding != null) {
            for (String dependency : binding.references()) {
                if (bindings.containsKey(dependency)
                        && findCyclicVariableDependencies(dependency, bindings, visitState, cyclic)) {
                    dependsOnCycle = true;
                }
            }
        }
        visitState.put(name, 2);
        if (dependsOnCycle) {
            cyclic.add(name);
        }
        return cyclic.contains(name);
    }

    private interface ExpressionTimeline {
        String expressionScope(String action);

        long expressionCycle();
    }

    private record TimerControl(float modifier, boolean condition) {
        private static final TimerControl DEFAULT = new TimerControl(1.0F, true);

        private TimerControl {
            modifier = Math.max(0.0F, modifier);
        }
    }

    private TimerControl timerControl(
            AnimationLibrary animations,
            ItemStack stack,
            String action,
            ExpressionTimeline timeline
    ) {
        ItemAnimationBindings.TimerBinding timer = animations.timerFor(stack, action);
        AnimationExpression.Context context = scopedExpressionContext(
                timeline == null ? action : timeline.expressionScope(action),
                timeline == null ? 0L : timeline.expressionCycle()
        );
        return timer == null
                ? TimerControl.DEFAULT
                : new TimerControl(
                Math.max(
                        0.0F,
                        AnimationExpression.number(timer.modifierExpression(), context, timer.modifier())
                ),
                AnimationExpression.bool(timer.conditionExpression(), context, timer.condition())
        );
    }

    private AnimationExpression.Context scopedExpressionContext(String animation, long cycle) {
        return new ScopedExpressionContext(this.expressionContext, animation, cycle);
    }

    private static String declarativeBlendKey(ItemStack stack, String action) {
        return (action == null
                ? ""
                : action.toLowerCase(Locale.ROOT))
                + "@"
                + (stack == null || stack.isEmpty() ? "empty" : stack.getItem().toString());
    }

    private record ScopedExpressionContext(
            AnimationExpression.Context base,
            String animation,
            long cycle
    ) implements AnimationExpression.Context {
        @Override
        public Double number(String name) {
            return this.base.number(name);
        }

        @Override
        public Boolean bool(String name) {
            return this.base.bool(name);
        }

        @Override
        public long randomSeed() {
            long animationHash = this.animation == null ? 0L : this.animation.hashCode();
            return this.base.randomSeed()
                    ^ (animationHash * -7046029254386353131L)
                    ^ (this.cycle * -4658895280553007687L);
        }
    }

    private static Pose applyConfiguredOverlays(
            Pose base,
            AnimationLibrary animations,
            ItemStack stack,
            String action,
            boolean leftHanded,
            String bone,
            AnimationLibrary.Clip parent,
            float parentTime,
            float parentWeight
    ) {
        if (animations == null || parent == null || parentWeight <= 0.0001F) {
            return base;
        }
        Pose result = base;
        for (AnimationLibrary.ResolvedOverlay overlay : animations.overlaysFor(stack, action, leftHanded, parent)) {
            if (!overlay.appliesTo(bone)
                    || isItemAttachmentBone(bone) && (overlay.bones() == null || !overlay.bones().contains(bone))) {
                continue;
            }
            OverlayPose sampled = new OverlayPose(
                    overlay.clip().sample(bone, parentTime),
                    parentWeight
            );
            switch (overlay.mode()) {
                case ADDITIVE -> addOverlay(result, sampled);
                case OVERRIDE -> result = blendOverride(result, sampled);
                case EXCLUSIVE -> {
                    result = blendOverride(result, sampled);
                    return result;
                }
            }
        }
        return result;
    }

    private Pose applyActiveAttackOverlays(
            Pose base,
            AnimationLibrary animations,
            String bone,
            float partialTick,
            OverlayPose tool,
            OverlayPose punch,
            OverlayPose sword
    ) {
        if (sword.weight > 0.0001F) {
            return applyConfiguredOverlays(
                    base,
                    animations,
                    this.mainHandOverlayStack,
                    "attack",
                    this.mainHandOverlayLeft,
                    bone,
                    this.swordAttack.clip,
                    this.swordAttack.renderTime(partialTick),
                    sword.weight
            );
        }
        if (tool.weight > 0.0001F) {
            return applyConfiguredOverlays(
                    base,
                    animations,
                    this.mainHandOverlayStack,
                    "attack",
                    this.mainHandOverlayLeft,
                    bone,
                    this.toolSwing.clip,
                    this.toolSwing.renderTime(partialTick),
                    tool.weight
            );
        }
        if (punch.weight > 0.0001F) {
            return applyConfiguredOverlays(
                    base,
                    animations,
                    this.mainHandOverlayStack,
                    "attack",
                    this.mainHandOverlayLeft,
                    bone,
                    this.punch.clip,
                    this.punch.renderTime(partialTick),
                    punch.weight
            );
        }
        return base;
    }

    private static void addExclusiveOverlays(
            Pose base,
            OverlayPose moveOut,
            OverlayPose handOn,
            OverlayPose moveIn
    ) {
        float moveOutWeight = Math.max(0.0F, moveOut.weight);
        float handOnWeight = Math.max(0.0F, handOn.weight);
        float moveInWeight = Math.max(0.0F, moveIn.weight);
        float total = moveOutWeight + handOnWeight + moveInWeight;
        if (total <= 0.0001F) {
            return;
        }
        base.add(Pose.from(moveOut.pose), moveOutWeight / total);
        base.add(Pose.from(handOn.pose), handOnWeight / total);
        base.add(Pose.from(moveIn.pose), moveInWeight / total);
    }

    private static void addCrossfadeOverlays(Pose base, OverlayPose current, OverlayPose target) {
        float currentWeight = Mth.clamp(current.weight, 0.0F, 1.0F);
        float targetWeight = Mth.clamp(target.weight, 0.0F, 1.0F);
        float total = currentWeight + targetWeight;
        if (total > 1.0F) {
            currentWeight /= total;
            targetWeight /= total;
        }
        if (currentWeight > 0.0001F) {
            base.add(Pose.from(current.pose), currentWeight);
        }
        if (targetWeight > 0.0001F) {
            base.add(Pose.from(target.pose), targetWeight);
        }
    }

    private static void addExclusiveOverlays(
            Pose base,
            OverlayPose moveOut,
            OverlayPose moveIn
    ) {
        float moveOutWeight = Math.max(0.0F, moveOut.weight);
        float moveInWeight = Math.max(0.0F, moveIn.weight);
        float total = moveOutWeight + moveInWeight;
        if (total <= 0.0001F) {
            return;
        }
        base.add(Pose.from(moveOut.pose), moveOutWeight / total);

        base.add(Pose.from(moveIn.pose), moveInWeight / total);
    }

    private static OverlayPose fadeUnderRelease(OverlayPose base, OverlayPose control) {
        float keep = 1.0F - Mth.clamp(control.weight, 0.0F, 1.0F);
        return new OverlayPose(base.pose, base.weight * keep);
    }

    private static OverlayPose sampleConsumption(
            LoopLayer consumption,
            String bone,
            float partialTick,
            boolean leftHanded
    ) {
        if ("left_item".equals(bone) || "right_item".equals(bone)) {
            String activeHand = leftHanded ? "left_item" : "right_item";
            if (!activeHand.equals(bone)) {
                return OverlayPose.none();
            }
            String sourceBone = consumption.hasTrack(activeHand)
                    ? activeHand
                    : oppositeBone(activeHand);
            return consumption.sample(sourceBone, partialTick);
        }
        return consumption.sample(bone, partialTick);
    }

    private static void addConsumptionOverlay(Pose base, String bone, OverlayPose overlay) {
        if ("root".equals(bone) || "right_leg".equals(bone) || "left_leg".equals(bone)) {
            return;
        }
        addOverlay(base, overlay);
    }

    private static String oppositeBone(String bone) {
        return switch (bone) {
            case "right_arm" -> "left_arm";
            case "left_arm" -> "right_arm";
            case "right_leg" -> "left_leg";
            case "left_leg" -> "right_leg";
            case "right_item" -> "left_item";
            case "left_item" -> "right_item";
            default -> bone.startsWith("face_") ? oppositeFaceBone(bone) : bone;
        };
    }

    private static OverlayPose sampleHanded(OneShotLayer layer, String bone, float partialTick, boolean mirrored) {
        return mirrored ? mirror(layer.sample(oppositeBone(bone), partialTick)) : layer.sample(bone, partialTick);
    }

    private static OverlayPose sampleHanded(HoldLayer layer, String bone, float partialTick, boolean mirrored) {
        return mirrored ? mirror(layer.sample(oppositeBone(bone), partialTick)) : layer.sample(bone, partialTick);
    }

    private static OverlayPose sampleHanded(LoopLayer layer, String bone, float partialTick, boolean mirrored) {
        return mirrored ? mirror(layer.sample(oppositeBone(bone), partialTick)) : layer.sample(bone, partialTick);
    }

    private static OverlayPose mirror(OverlayPose overlay) {
        AnimationLibrary.Pose pose = overlay.pose;
        return new OverlayPose(
                new AnimationLibrary.Pose(
                        new Vector3f(-pose.position().x, pose.position().y, pose.position().z),
                        new Vector3f(pose.rotation().x, -pose.rotation().y, -pose.rotation().z),
                        new Vector3f(pose.scale())
                ),
                overlay.weight
        );
    }

    private static String oppositeFaceBone(String bone) {
        if (bone.endsWith("_right")) {
            return bone.substring(0, bone.length() - "_right".length()) + "_left";
        }
        if (bone.endsWith("_left")) {
            return bone.substring(0, bone.length() - "_left".length()) + "_right";
        }
        return bone;
    }

    private static Pose blendPose(Pose current, Pose target, float amount) {
        float clamped = Mth.clamp(amount, 0.0F, 1.0F);
        current.position.lerp(target.position, clamped);
        current.rotation.set(ClipSequencePlayer.mixRotation(current.rotation, target.rotation, clamped));
        current.scaleDelta.lerp(target.scaleDelta, clamped);
        return current;
    }

    private record OverlayPose(AnimationLibrary.Pose pose, float weight) {
        private static OverlayPose none() {
            return new OverlayPose(AnimationLibrary.Pose.identity(), 0.0F);
        }
    }
}
