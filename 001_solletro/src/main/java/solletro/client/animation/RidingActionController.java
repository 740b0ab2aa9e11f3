/*
 * Drives the player's upper body while riding by choosing, each tick, between an item sequence
 * controller and a gesture player, and by fading per-arm weights that keep the vanilla ("native")
 * arm pose whenever a held use has no clip. The tick method decides which system owns an action,
 * stops whichever one is displaced, and starts or holds gestures. At render time, capture stores
 * the seated pose and captureNative stores the native arm poses. The apply method then blends both
 * toward the sampled clip, and a bone with no seated pose captured is left untouched.
 */
package solletro.client.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class RidingActionController {
    private final ItemSequenceController sequence = new ItemSequenceController();
    private final ClipSequencePlayer gesture = new ClipSequencePlayer();
    /**
     * Seated poses stored by capture; apply uses them as anchors, and a bone missing here gets no
     * clip pose at all.
     */
    private final Map<String, ModelPose> seated = new HashMap<>();
    /**
     * Arm poses stored only while the matching native flag is set, so during a fade-out apply
     * keeps blending toward the last pose captured.
     */
    private final Map<String, ModelPose> nativePoses = new HashMap<>();
    /**
     * Name of the sustained gesture now held; empty means none, and one-shot triggers always leave
     * it empty.
     */
    private String heldType = "";
    private boolean heldLeft;
    /**
     * Set when a sustained trigger found no clip, so the arm should keep its native pose instead.
     */
    private boolean heldNative;
    private boolean nativeLeft;
    private boolean nativeRight;
    private boolean gestureMirrored;
    /**
     * Native-pose weights per arm, each in 0..1; the previous values let rendering interpolate
     * between ticks.
     */
    private float leftNative;
    private float previousLeftNative;
    private float rightNative;
    private float previousRightNative;
    /**
     * Cycles through attack candidates in turn; tick resets it once more than 30 ticks pass
     * between attacks.
     */
    private int attackIndex;
    private int lastAttackTick;

    RidingActionController() {
        sequence.setRiding(true);
    }

    void tick(ItemSequenceController.Input input, AnimationLibrary library, boolean mainAttack,
            boolean mainMining, boolean use, InteractionHand hand, ItemStack stack, String event) {
        boolean left = input.mainArm() == HumanoidArm.LEFT;
        // The sequence controller owns an action only when the relevant stack has a non-blank
        // behaviour; the three advanced flags record that for attack, use and an ongoing use.
        boolean advancedMain = !ItemSequenceController.behavior(library, input.main()).isBlank();
        boolean advancedUse = use && !event.equals("interact")
                && ItemSequenceController.supportsUse(ItemSequenceController.behavior(library, stack),
                event);
        boolean advancedOff = input.using()
                && !ItemSequenceController.behavior(library, input.usingStack()).isBlank();
        // Any action the sequence controller does not own interrupts its riding sequence, so the
        // gesture path can take over.
        if ((use && !advancedUse && !input.using())
                || (mainAttack && !advancedMain) || (mainMining && !advancedMain)
                || (input.using() && !advancedOff)) {
            sequence.interruptRiding();
        }
        // A sequence action takes over from any running gesture.
        if (advancedUse || (mainAttack && advancedMain && !input.using())
                || advancedOff) {
            gesture.stop(0.1F);
            heldType = "";
            heldNative = false;
        }
        ItemSequenceController.Input sequenceInput = new ItemSequenceController.Input(
                input.main(), input.off(), input.usingStack(), input.usedHand(), input.mainArm(),
                input.slot(), input.tick(), input.usingTicks(), 0, true, input.using(),
                input.local(), input.hookPresent());
        // The sequence never sees an attack while an item is being used.
        sequence.tick(sequenceInput, library, true, mainAttack && !input.using(), true, 0,
                use && !event.equals("interact"), hand, stack, event, false, 0, 0);
        String held = "";
        // The main hand maps to the main arm and the off hand to the other; with a left main arm
        // and the off hand in use, this is false (right).
        boolean selectedLeft = input.usedHand() == InteractionHand.MAIN_HAND ? left : !left;
        // A held gesture is picked only while using an item that has no behaviour, or whose
        // sequence produced no clip.
        if (input.using() && (ItemSequenceController.behavior(library, input.usingStack()).isBlank()
                || !sequence.hasClip())) {
            held = ItemUseController.handles(library, input.usingStack(), selectedLeft)
                    ? "use_item" : switch (input.usingStack().getUseAnimation()) {
                case EAT -> "eating";
                case DRINK -> "drinking";
                case BOW -> "sequence_charge";
                case CROSSBOW -> "crossbow_charge";
                case SPEAR -> "trident_charge";
                case SPYGLASS -> "spyglass_use";
                case BLOCK -> "shield_pose";
                default -> "useitem";
            };
            // Once the crossbow charge gesture has finished it switches to the idle loop, and it
            // stays on idle while charging continues instead of restarting the charge.
            if (held.equals("crossbow_charge") && heldType.equals(held) && gesture.finished()) {
                held = "crossbow_charge_idle";
            } else if (held.equals("crossbow_charge") && heldType.equals("crossbow_charge_idle")) {
                held = heldType;
            }
            // Retrigger only when the gesture type or the arm changes; otherwise the running held
            // gesture keeps playing.
            if (!held.equals(heldType) || selectedLeft != heldLeft) {
                trigger(library, input.usingStack(), held, selectedLeft, true);
            }
        } else if (mainMining && !advancedMain && !input.using()) {
            held = "mining";
            if (!heldType.equals(held) || left != heldLeft) {
                trigger(library, input.main(), held, left, true);
            }
        }
        // Nothing is held any more, so release the held gesture and clear the native flag.
        if (held.isEmpty() && !heldType.isEmpty()) {
            gesture.stop(0.28F);
            heldType = "";
            heldNative = false;
        }
        // Bow and crossbow holds use both arms, so both native flags follow heldNative regardless
        // of the side in use.
        boolean twoHandedHeldPose = input.usingStack().getUseAnimation() == UseAnim.BOW
                || input.usingStack().getUseAnimation() == UseAnim.CROSSBOW;
        nativeLeft = heldNative && input.using() && (selectedLeft || twoHandedHeldPose);
        nativeRight = heldNative && input.using() && (!selectedLeft || twoHandedHeldPose);
        previousLeftNative = leftNative;
        previousRightNative = rightNative;
        // Rising takes two ticks (0 to 0.5 to 1); falling from 1 takes six ticks, since five steps
        // leave about 0.107.
        leftNative = approach(leftNative, nativeLeft);
        rightNative = approach(rightNative, nativeRight);
        // A use the sequence does not own plays a one-shot on the arm of the hand that was used.
        if (use && !advancedUse && !input.using()) {
            boolean sourceLeft = hand == InteractionHand.MAIN_HAND ? left : !left;
            trigger(library, stack, event.equals("interact")
                    ? "interact" : "useitem", sourceLeft, false);
        } else if (mainAttack && !advancedMain && !mainMining && !input.using()) {
            // Spear-style use animations get a spear attack, except for tridents.
            String type = input.main().getUseAnimation() == UseAnim.SPEAR
                    && !(input.main().getItem() instanceof TridentItem)
                    ? "spear_attack" : "attack";
            List<AnimationLibrary.HandedAnimation> candidates = library.handedClipsFor(
                    input.main(), type, left);
            // An attack restarts the gesture only once it has finished or passed the library's
            // retrigger progress for this type, which defaults to 50.
            if (!candidates.isEmpty() && (gesture.finished()
                    || gesture.progress() >= library.retriggerProgress(input.main(), type, 50))) {
                // With three candidates and attacks less than 30 ticks apart, the clips play in
                // the order 0, 1, 2, 0.
                if (input.tick() - lastAttackTick > 30) attackIndex = 0;
                AnimationLibrary.Clip clip = candidates.get(
                        attackIndex++ % candidates.size()).clip();
                gestureMirrored = false;
                gesture.play(clip, library.overlaysFor(input.main(), type, left), false, 0.1F);
                lastAttackTick = input.tick();
            }
        }
        // A finished one-shot is stopped here, but a held gesture keeps its final state.
        if (held.isEmpty() && gesture.finished()) gesture.stop(0.28F);
        // Advances the gesture by 0.05 seconds, one game tick at 20 ticks per second.
        gesture.tick(0.05F);
    }

    /**
     * Resolves a clip for the animation through fallbacks and records the held state. Sustained
     * calls set heldType, so tick does not retrigger the same hold; a sustained call with no clip
     * marks the arm as native.
     */
    void trigger(AnimationLibrary library, ItemStack stack, String animation, boolean left, boolean sustained) {
        AnimationLibrary.HandedAnimation source = library.handedClipFor(stack, animation, left);
        AnimationLibrary.Clip clip = source.clip();
        // A sustained generic use with no item-specific binding plays no clip, so the arm falls
        // back to its native pose.
        if (sustained && animation.equals("useitem")
                && !library.hasItemBinding(stack, animation)) {
            clip = null;
        }
        // An interact with no clip of its own tries the item's use clip.
        if (clip == null && animation.equals("interact")) {
            clip = library.handedClipFor(stack, "useitem", left).clip();
        }
        // Without an interact or use clip, a one-shot falls back to the empty-hand attack clip.
        if (clip == null && !sustained && (animation.equals("interact")
                || animation.equals("useitem"))) {
            clip = library.handedClipFor(ItemStack.EMPTY, "attack", left).clip();
        }
        heldType = sustained ? animation : "";
        heldLeft = left;
        heldNative = sustained && clip == null;
        // Mirroring applies only to sustained generic use, and only where the clip needs mirroring
        // for this arm.
        gestureMirrored = sustained
                && ItemAnimationBindings.normalize(animation).equals("useitem")
                && ItemUseController.mirrorFallback(clip, left);
        if (clip != null) {
            // Only sustained gestures loop, and only if the clip itself is marked as looping.
            gesture.play(clip, library.overlaysFor(stack, animation, left),
                    sustained && clip.loop(), 0.1F);
        } else {
            gesture.stop(0.28F);
        }
    }

    private static float approach(float value, boolean active) {
        // Moves up by 0.5 or down by 0.17857143 per call, clamped to 0..1.
        return active ? Math.min(1, value + 0.5F) : Math.max(0, value - 0.17857143F);
    }

    /**
     * Only arms have a native weight. The interpolated value is passed through smoothstep, so 0.25
     * becomes 0.15625 and 0.5 stays 0.5.
     */
    private float nativeWeight(String bone, float partialTicks) {
        if (!bone.endsWith("_arm")) return 0;
        float t = bone.equals("left_arm") ? Mth.lerp(partialTicks, previousLeftNative, leftNative)
                : Mth.lerp(partialTicks, previousRightNative, rightNative);
        return t * t * (3 - 2 * t);
    }

    /**
     * A bone belongs to this controller as strongly as the stronger of its native weight and its
     * clip weight.
     */
    float ownership(String bone, float partialTicks) {
        return Math.max(nativeWeight(bone, partialTicks), sample(bone, partialTicks).weight());
    }

    void captureNative(PlayerModel model) {
        if (nativeLeft) nativePoses.put("left_arm", ModelPose.capture(model.leftArm));
        if (nativeRight) nativePoses.put("right_arm", ModelPose.capture(model.rightArm));
    }

    /** Riding excludes the root and the legs. */
    ClipSequencePlayer.Sample sample(String bone, float partialTicks) {
        // Riding leaves the root and legs to the seated pose, so these return an empty sample.
        if (bone.equals("root") || bone.endsWith("_leg")) return ClipSequencePlayer.Sample.empty();
        ClipSequencePlayer.Sample base = sequence.sample(bone, partialTicks);
        // An arm with no direct track in the gesture skips the gesture, letting the sequence's arm
        // pose show through.
        ClipSequencePlayer.Sample action = bone.endsWith("_arm")
                && !gesture.hasDirectTrack(ItemUseController.sampledBone(bone, gestureMirrored))
                ? ClipSequencePlayer.Sample.empty()
                : ItemUseController.sample(gesture, bone, partialTicks, gestureMirrored);
        // The action covers the base in proportion to its own weight. With base 1 and action 0.4,
        // baseWeight is 0.6, total is 1.0, and the mix factor is 0.4.
        float baseWeight = base.weight() * (1 - action.weight());
        float total = baseWeight + action.weight();
        if (total < 0.00001F) {
            // An item bone without its own pose follows its arm's weight.
            if (bone.endsWith("_item")) {
                return new ClipSequencePlayer.Sample(AnimationLibrary.Pose.identity(),
                        sample(bone.replace("_item", "_arm"), partialTicks).weight());
            }
            return ClipSequencePlayer.Sample.empty();
        }
        return new ClipSequencePlayer.Sample(ClipSequencePlayer.mix(base.pose(), action.pose(),
                action.weight() / total), total);
    }

    void capture(PlayerModel model) {
        seated.put("body", ModelPose.capture(model.body));
        seated.put("head", ModelPose.capture(model.head));
        seated.put("left_arm", ModelPose.capture(model.leftArm));
        seated.put("right_arm", ModelPose.capture(model.rightArm));
    }

    void apply(PlayerModel model, float partialTicks) {
        apply(model.body, "body", partialTicks);
        apply(model.head, "head", partialTicks);
        apply(model.leftArm, "left_arm", partialTicks);
        apply(model.rightArm, "right_arm", partialTicks);
    }

    /**
     * Blends the part toward the captured native pose, then toward the action
     * pose relative to the seated anchor.
     */
    private void apply(ModelPart part, String bone, float partialTicks) {
        ClipSequencePlayer.Sample sample = sample(bone, partialTicks);
        ModelPose base = seated.get(bone);
        float weight = Mth.clamp(sample.weight(), 0, 1);
        ModelPose nativePose = nativePoses.get(bone);
        float nativeBlend = nativeWeight(bone, partialTicks);
        // Native blending needs both a seated anchor and a captured native pose.
        if (base != null && nativePose != null && nativeBlend > 0.00001F) {
            // Shift the captured native position by the seated anchor's offset from the bind pose.
            PartPose bind = part.getInitialPose();
            float x = nativePose.x() + base.x() - bind.x;
            float y = nativePose.y() + base.y() - bind.y;
            float z = nativePose.z() + base.z() - bind.z;
            part.x = Mth.lerp(nativeBlend, part.x, x);
            part.y = Mth.lerp(nativeBlend, part.y, y);
            part.z = Mth.lerp(nativeBlend, part.z, z);
            Vector3f angles = QuaternionAngles.zyx(new Quaternionf()
                    .rotationZYX(part.zRot, part.yRot, part.xRot).slerp(new Quaternionf()
                            .rotationZYX(nativePose.zRot(), nativePose.yRot(), nativePose.xRot()),
                    nativeBlend));
            part.xRot = angles.x; part.yRot = angles.y; part.zRot = angles.z;
            part.xScale = Mth.lerp(nativeBlend, part.xScale, nativePose.xScale());
            part.yScale = Mth.lerp(nativeBlend, part.yScale, nativePose.yScale());
            part.zScale = Mth.lerp(nativeBlend, part.zScale, nativePose.zScale());
        }
        // The clip pass needs the seated anchor and a non-negligible weight; the weight was
        // clamped to 0..1 above.
        if (base == null || weight <= 0.00001F) return;
        AnimationLibrary.Pose pose = sample.pose();
        part.x = Mth.lerp(weight, part.x, base.x() + pose.position().x);
        // The clip's y is subtracted because model-part y points downward.
        part.y = Mth.lerp(weight, part.y, base.y() - pose.position().y);
        part.z = Mth.lerp(weight, part.z, base.z() + pose.position().z);
        // Clip rotations are in degrees and applied in Z, Y, X order, matching the part's own
        // rotations.
        Quaternionf absolute = new Quaternionf().rotationZYX(pose.rotation().z * Mth.DEG_TO_RAD,
                pose.rotation().y * Mth.DEG_TO_RAD, pose.rotation().x * Mth.DEG_TO_RAD);
        // For bones other than arms, the clip rotation is relative to the seated rotation; arm
        // rotations are taken as absolute.
        if (!bone.endsWith("_arm")) {
            absolute = new Quaternionf().rotationZYX(base.zRot(), base.yRot(), base.xRot())
                    .mul(absolute);
        }
        Vector3f angles = QuaternionAngles.zyx(new Quaternionf()
                .rotationZYX(part.zRot, part.yRot, part.xRot).slerp(absolute, weight));
        part.xRot = angles.x; part.yRot = angles.y; part.zRot = angles.z;
        // The clip scale multiplies the seated scale rather than replacing it.
        part.xScale = Mth.lerp(weight, part.xScale, base.xScale() * pose.scale().x);
        part.yScale = Mth.lerp(weight, part.yScale, base.yScale() * pose.scale().y);
        part.zScale = Mth.lerp(weight, part.zScale, base.zScale() * pose.scale().z);
    }

    void clear() {
        sequence.clearRiding();
        gesture.clear();
        seated.clear();
        nativePoses.clear();
        heldType = "";
        nativeLeft = nativeRight = heldNative = false;
        leftNative = previousLeftNative = rightNative = previousRightNative = 0;
    }
}
