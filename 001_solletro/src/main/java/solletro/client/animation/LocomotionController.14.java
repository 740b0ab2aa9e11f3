package solletro.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;

public final class LocomotionController {

    private float previousSprint;
    private float sprint;
    private boolean spearAttackLeft;
    private boolean heldItemPoseMirrored;
    private boolean heldItemPoseLeft;
    private ItemStack heldItemPoseStack = ItemStack.EMPTY;
    private boolean itemIdleLeft;
    private boolean handInLeft;

    private AnimationLibrary.LocomotionInfluence heldPoseLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.65F, 0.75F, 0.65F);
    private AnimationLibrary.LocomotionInfluence itemIdleLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1F, 1F, 1F);
    private AnimationLibrary.LocomotionInfluence miningLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.15F, 0.15F, 0.20F);
    private AnimationLibrary.LocomotionInfluence attackLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1F, 1F, 1F);
    private AnimationLibrary.LocomotionInfluence useItemLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1F, 1F, 1F);
    private AnimationLibrary.LocomotionInfluence crossbowLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.05F, 0.05F, 0.10F);
    private AnimationLibrary.LocomotionInfluence spearLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.05F, 0.05F, 0.10F);
    private AnimationLibrary.LocomotionInfluence tridentLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.05F, 0.05F, 0.10F);
    private AnimationLibrary.LocomotionInfluence equipLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(0.50F, 0.60F, 0.65F);
    private AnimationLibrary.LocomotionInfluence mapViewLocomotionInfluence =
            new AnimationLibrary.LocomotionInfluence(1F, 1F, 1F);

    private final OneShotLayer jump = new OneShotLayer(6F, 6F, 0F, 0F);
    private final OneShotLayer punch = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final OneShotLayer toolSwing = new OneShotLayer(8F, 6F, 0F, 1F / 3F);

    private final OneShotLayer swordAttack = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final OneShotLayer useItemAction = new OneShotLayer(8F, 6F, 0F, 1F / 3F);

    private final OneShotLayer handIn = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final OneShotLayer itemSwitch = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final OneShotLayer itemChangeLeft = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final OneShotLayer itemChangeRight = new OneShotLayer(8F, 6F, 0F, 1F / 3F);

    private final OneShotLayer crossbowCharge = new OneShotLayer(8F, 6F, 0F, 0F);
    private final HoldLayer crossbowChargeIdle = new HoldLayer(8F, 6F);
    private final LoopLayer crossbowIdle = new LoopLayer(8F, 6F, 1F, false);
    private final LoopLayer crossbowCharged = new LoopLayer(8F, 6F, 1F, false);
    private final OneShotLayer crossbowShoot = new OneShotLayer(8F, 6F, 0F, 1F / 3F);

    private final HoldLayer spearCharge = new HoldLayer(8F, 6F);
    private final HoldLayer tridentCharge = new HoldLayer(8F, 6F);

    private final OneShotLayer spearAttack = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final OneShotLayer tridentAttack = new OneShotLayer(8F, 6F, 0F, 1F / 3F);
    private final LoopLayer heldItemPose = new LoopLayer(8F, 6F, 1F, false);
    private final LoopLayer itemIdle = new LoopLayer(8F, 6F, 1F, false);
    private final LoopLayer mapViewPose = new LoopLayer(4.5F, 3.2F, 1F, false);

    private final LoopLayer mining = new LoopLayer(8F, 6F, 1F, true);
    private final LoopLayer eating = new LoopLayer(8F, 6F, 1F, false);
    private final LoopLayer drinking = new LoopLayer(8F, 6F, 1F, false);

    private AnimationLibrary activeAnimationLibrary;

    private float actionArmGroundRetain(String bone, float partialTick) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone)) {
            return 1F;
        }
        boolean jumpingNow = jump.renderWeight(partialTick) > 0.0001F;
        boolean sprintingNow = Mth.lerp(partialTick, previousSprint, sprint) >= 0.5F;

        boolean customMining = Float.isFinite(actionBaseRetain("mining", bone));
        boolean customAttack = Float.isFinite(actionBaseRetain("attack", bone));

        float miningWeight = Math.max(customMining ? 0F : mining.renderWeight(partialTick),
                customAttack ? 0F : toolSwing.renderWeight(partialTick));
        float consumeWeight = Math.max(eating.renderWeight(partialTick),
                drinking.renderWeight(partialTick));
        float attackWeight = customAttack ? 0F : Math.max(punch.renderWeight(partialTick),
                swordAttack.renderWeight(partialTick));
        float crossbowWeight = Math.max(Math.max(crossbowCharge.renderWeight(partialTick),
                        crossbowChargeIdle.renderWeight(partialTick)),
                Math.max(Math.max(crossbowIdle.renderWeight(partialTick), crossbowCharged.renderWeight(partialTick)),
                        crossbowShoot.renderWeight(partialTick)));
        float spearWeight = Math.max(spearCharge.renderWeight(partialTick), spearAttack.renderWeight(partialTick));
        float tridentWeight = Math.max(tridentCharge.renderWeight(partialTick),
                tridentAttack.renderWeight(partialTick));
        float equipWeight = Math.max(Math.max(handIn.renderWeight(partialTick), itemSwitch.renderWeight(partialTick)),
                Math.max(itemChangeLeft.renderWeight(partialTick), itemChangeRight.renderWeight(partialTick)));
        float result = configuredRetain(miningWeight, miningLocomotionInfluence, sprintingNow, jumpingNow);
        float consumeRetain = Mth.lerp(Mth.clamp(consumeWeight, 0F, 1F), 1F, 0.20F);
        result = Math.min(result, consumeRetain);
        result = Math.min(result, configuredRetain(attackWeight, attackLocomotionInfluence, sprintingNow, jumpingNow));
        result = Math.min(result, configuredRetain(useItemAction.renderWeight(partialTick), useItemLocomotionInfluence,
                sprintingNow, jumpingNow));
        result = Math.min(result, configuredRetain(crossbowWeight, crossbowLocomotionInfluence, sprintingNow,
                jumpingNow));
        result = Math.min(result, configuredRetain(spearWeight, spearLocomotionInfluence, sprintingNow, jumpingNow));
        result = Math.min(result, configuredRetain(tridentWeight, tridentLocomotionInfluence, sprintingNow,
                jumpingNow));

        result = Math.min(result, configuredRetain(HeldPoseRules.underAction(heldItemPose.renderWeight(partialTick),
                        primaryActionCover(bone, partialTick)),
                heldPoseLocomotionInfluence, sprintingNow, jumpingNow, isVisualHandBone(bone, heldItemPoseLeft)));
        result = Math.min(result, configuredRetain(itemIdle.renderWeight(partialTick), itemIdleLocomotionInfluence,
                sprintingNow, jumpingNow, isVisualHandBone(bone, itemIdleLeft)));
        result = Math.min(result, configuredRetain(mapViewPose.renderWeight(partialTick), mapViewLocomotionInfluence,
                sprintingNow, jumpingNow));

        result = Math.min(result, 1F - bothHandsWeight(bone, partialTick));
        return Math.min(result,
                configuredRetain(equipWeight, equipLocomotionInfluence, sprintingNow, jumpingNow,
                        isVisualHandBone(bone, handInLeft)));
    }

    private float armSwingSuppressionWeight(String bone, float partialTick) {
        if (activeAnimationLibrary == null || (!"left_arm".equals(bone) && !"right_arm".equals(bone))) {
            return 0F;
        }
        // Bit mask of arms: 1 = left arm, 2 = right arm.
        int selectedArms = (int) activeAnimationLibrary.numericSetting(heldItemPoseStack, "pose",
                "disable_locomotion_arm_swing", 0F);
        int arm = "left_arm".equals(bone) ? 1 : 2;
        if ((selectedArms & arm) == 0) {
            return 0F;
        }

        String authoredBone = heldItemPoseMirrored ? oppositeBone(bone) : bone;
        if (!ClipSequencePlayer.hasTrack(heldItemPose.clip, authoredBone)) {
            return 0F;
        }
        OverlayPose held = withDeclarativeBlend(heldItemPoseStack, "pose",
                sampleHanded(heldItemPose, bone, partialTick, heldItemPoseMirrored), partialTick);
        return HeldPoseRules.underAction(held.weight, primaryActionCover(bone, partialTick));
    }

    private float bothHandsWeight(String bone, float partialTick) {
        float weight = 0F;
        if (HeldPoseRules.holdsWithBothHands(heldItemPose.clip)) {
            weight = HeldPoseRules.underAction(heldItemPose.renderWeight(partialTick),
                    primaryActionCover(bone, partialTick));
        }
        if (HeldPoseRules.holdsWithBothHands(crossbowVisual.clip())) {
            weight = Math.max(weight, crossbowVisual.sample(bone, partialTick).weight());
        }
        for (OneShotLayer action : new OneShotLayer[]{toolSwing, punch, swordAttack, spearAttack, tridentAttack}) {
            if (HeldPoseRules.holdsWithBothHands(action.clip)) {
                weight = Math.max(weight, action.renderWeight(partialTick));
            }
        }
        if (HeldPoseRules.holdsWithBothHands(mining.clip)) {
            weight = Math.max(weight, mining.renderWeight(partialTick));
        }
        return Mth.clamp(weight, 0F, 1F);
    }

    private float lungeGroundRetain(String bone, float partialTick) {
        if ("right_arm".equals(bone) || "left_arm".equals(bone)
                || !ClipSequencePlayer.hasTrack(spearAttack.clip, spearAttackLeft ? oppositeBone(bone) : bone)) {
            return 1F;
        }
        return 1F - Mth.clamp(spearAttack.renderWeight(partialTick), 0F, 1F);
    }

    private float itemLocomotionTransitionRetain(float partialTick) {
        float retained = configuredTransitionRetain(handIn.renderWeight(partialTick), equipLocomotionInfluence);
        return Math.min(retained,
                configuredTransitionRetain(heldItemPose.renderWeight(partialTick), heldPoseLocomotionInfluence));
    }

    private static float configuredRetain(float layerWeight,
                                          AnimationLibrary.LocomotionInfluence influence,
                                          boolean sprinting,
                                          boolean jumping) {
        return configuredRetain(layerWeight, influence, sprinting, jumping, true);
    }

    private static float configuredRetain(float layerWeight,
                                          AnimationLibrary.LocomotionInfluence influence,
                                          boolean sprinting,
                                          boolean jumping,
                                          boolean affectedHand) {
        if (influence != null && influence.handOnly() && !affectedHand) {
            return 1F;
        }
        float configured = influence == null ? 1F : influence.select(sprinting, jumping);
        return Mth.lerp(Mth.clamp(layerWeight, 0F, 1F), 1F, Mth.clamp(configured, 0F, 1F));
    }

    private static float configuredTransitionRetain(float layerWeight,
                                                    AnimationLibrary.LocomotionInfluence influence) {
        float transition = influence == null ? 1F : influence.transition();
        return Mth.lerp(Mth.clamp(layerWeight, 0F, 1F), 1F, Mth.clamp(transition, 0F, 1F));
    }

    private static boolean isVisualHandBone(String bone, boolean left) {
        return left ? "left_arm".equals(bone) : "right_arm".equals(bone);
    }

    private static boolean isItemAttachmentBone(String bone) {
        return "left_item".equals(bone) || "right_item".equals(bone);
    }

    // Values above 1 are read as percentages.
    private static float percentageInfluence(float value) {
        if (!Float.isFinite(value)) {
            return 1F;
        }
        if (value > 1F) {
            value /= 100F;
        }
        return Mth.clamp(value, 0F, 1F);
    }

    private Pose applyHandItemUse(Pose pose, String bone, float partial) {
        boolean hand = bone.endsWith("_arm") || isItemAttachmentBone(bone);
        if (hand) {
            pose = applyCrossbowVisual(pose, bone, partial);
            addOverlay(pose, sampleHanded(throwableThrow, bone, partial, throwableThrowMirrored));
            addOverlay(pose, sampleHanded(spearCharge, bone, partial, spearChargeLeft));
            addOverlay(pose, sampleHanded(spearAttack, bone, partial, spearAttackLeft));
            addOverlay(pose, sampleHanded(tridentCharge, bone, partial, tridentChargeLeft));
            addOverlay(pose, sampleHanded(tridentAttack, bone, partial, tridentAttackLeft));
            addOverlay(pose, shieldPose.sample(bone, partial));
        }
        if (hand || "head".equals(bone)) {
            pose = applySpyglassPose(pose, bone, partial);
            addConsumptionOverlay(pose, bone, sampleConsumption(eating, bone, partial, eatingLeft));
            addConsumptionOverlay(pose, bone, sampleConsumption(drinking, bone, partial, drinkingLeft));
        }
        return pose;
    }

    private Pose applySpyglassPose(Pose base, String bone, float partial) {
        boolean owns = ClipSequencePlayer.hasTrack(spyglassUse.clip, bone)
                || spyglassUse.overlays.stream()
                        .anyMatch(overlay -> overlay.appliesTo(bone)
                                && ClipSequencePlayer.hasTrack(overlay.clip(), bone));
        return owns ? blendOverride(base, spyglassUse.sample(bone, partial)) : base;
    }

    private float swimmingItemUseArmRetain(String bone, float partial) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone)) {
            return 1F;
        }
        float cover = HeldPoseRules.cover(crossbowVisual.clip(), bone,
                crossbowVisual.sample(bone, partial).weight());
        cover = Math.max(cover, HeldPoseRules.cover(throwableThrow.clip,
                throwableThrowMirrored ? oppositeBone(bone) : bone, throwableThrow.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(spearCharge.clip,
                spearChargeLeft ? oppositeBone(bone) : bone, spearCharge.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(spearAttack.clip,
                spearAttackLeft ? oppositeBone(bone) : bone, spearAttack.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(tridentCharge.clip,
                tridentChargeLeft ? oppositeBone(bone) : bone, tridentCharge.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(tridentAttack.clip,
                tridentAttackLeft ? oppositeBone(bone) : bone, tridentAttack.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(spyglassUse.clip, bone, spyglassUse.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(shieldPose.clip, bone, shieldPose.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(eating.clip, bone, eating.renderWeight(partial)));
        cover = Math.max(cover, HeldPoseRules.cover(drinking.clip, bone, drinking.renderWeight(partial)));
        return 1F - cover;
    }

    private float swimmingActionArmRetain(String bone, float partialTick) {
        if (!"right_arm".equals(bone) && !"left_arm".equals(bone)) {
            return 1F;
        }
        boolean customMining = Float.isFinite(actionBaseRetain("mining", bone));
        boolean customAttack = Float.isFinite(actionBaseRetain("attack", bone));
        float miningWeight = Math.max(customMining ? 0F : mining.renderWeight(partialTick),
                customAttack ? 0F : toolSwing.renderWeight(partialTick));
        float attackWeight = customAttack ? 0F : Math.max(punch.renderWeight(partialTick),
                swordAttack.renderWeight(partialTick));

        float miningRetain = Mth.lerp(Mth.clamp(miningWeight, 0F, 1F), 1F, 0.15F);
        float attackRetain = Mth.lerp(Mth.clamp(attackWeight, 0F, 1F), 1F, 0.20F);

        return Math.min(miningRetain, attackRetain);
    }

    private static Item equippedItem(AbstractClientPlayer player, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        return stack.isEmpty() ? null : stack.getItem();
    }

    private static boolean isMiningBlock(AbstractClientPlayer player, boolean tool) {
        if (!tool) {
            return false;
        }
        return isHoldingAttackOnBlock(player);
    }

    static boolean primarySwingStarted(boolean local,
                                       boolean attackDown,
                                       boolean previousAttackDown,
                                       boolean swinging,
                                       boolean previousSwinging,
                                       int swingTime,
                                       int previousSwingTime) {
        return (attackDown && !previousAttackDown)
                || (!local && swinging && (!previousSwinging || swingTime < previousSwingTime));
    }

    private static boolean isAttackDown(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        return player instanceof LocalPlayer && minecraft != null && minecraft.player == player
                && minecraft.screen == null && minecraft.options.keyAttack.isDown();
    }

    private static boolean isUsingItemAnimation(AbstractClientPlayer player, UseAnim expectedAnimation) {
        if (!player.isUsingItem() || player.getUseItem().isEmpty()
                || player.getUseItem().getUseAnimation() != expectedAnimation) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        return !(player instanceof LocalPlayer) || minecraft == null || minecraft.player != player
                || minecraft.screen == null && minecraft.options.keyUse.isDown();
    }

    private static boolean isHoldingAttackOnBlock(AbstractClientPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(player instanceof LocalPlayer) || minecraft == null || minecraft.player != player) {
            return player.swinging;
        }
        return minecraft.screen == null && minecraft.options.keyAttack.isDown()
                && minecraft.hitResult != null && minecraft.hitResult.getType() == HitResult.Type.BLOCK;
    }

}
