package solletro.client.animation;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LocomotionController {
    private record HandedClip(AnimationLibrary.Clip clip, boolean mirror) {
    }


    /**
     * Highest surface of a one-block-deep water column resting on solid ground
     * under the player's footprint, or NaN if there is none in range.
     */
    private static double findShallowWaterSurfaceY(AbstractClientPlayer player, double maxBelowFeet) {
        AABB bounds = player.getBoundingBox();
        double inset = Math.min(0.2, (bounds.maxX - bounds.minX) * 0.25);
        double insetZ = Math.min(0.2, (bounds.maxZ - bounds.minZ) * 0.25);
        double[] xs = {bounds.minX + inset, bounds.maxX - inset, player.getX()};
        double[] zs = {bounds.minZ + insetZ, bounds.maxZ - insetZ, player.getZ()};
        int startY = Mth.floor(bounds.minY + 0.2);
        int minY = Mth.floor(bounds.minY - maxBelowFeet - 1.0);
        double highest = Double.NaN;

        for (double sampleX : xs) {
            for (double sampleZ : zs) {
                for (int y = startY; y >= minY; y--) {
                    BlockPos pos = BlockPos.containing(sampleX, y, sampleZ);
                    FluidState fluid = player.level().getFluidState(pos);
                    if (fluid.is(FluidTags.WATER)) {
                        // Only a single water block with no water above or below
                        // and a solid block underneath counts as shallow water.
                        if (!player.level().getFluidState(pos.above()).is(FluidTags.WATER)
                                && !player.level().getFluidState(pos.below()).is(FluidTags.WATER)
                                && player.level().getBlockState(pos.below()).blocksMotion()) {
                            double top = pos.getY() + fluid.getHeight(player.level(), pos);
                            if (top >= bounds.minY - maxBelowFeet - 0.05) {
                                highest = Double.isFinite(highest) ? Math.max(highest, top) : top;
                            }
                        }
                        break;
                    }
                    if (!player.level().getBlockState(pos).isAir()) {
                        break;
                    }
                }
            }
        }
        return highest;
    }


    /**
     * Highest water surface under the player's footprint, following connected
     * water up to 16 blocks; NaN if there is none in range.
     */
    private static double findWaterSurfaceY(AbstractClientPlayer player, double maxBelowFeet) {
        AABB bounds = player.getBoundingBox();
        double inset = Math.min(0.15, (bounds.maxX - bounds.minX) * 0.25);
        double[] xs = {player.getX(), bounds.minX + inset, bounds.maxX - inset};
        double[] zs = {player.getZ(), bounds.minZ + inset, bounds.maxZ - inset};
        int startY = Mth.floor(bounds.minY + 0.35);
        int minY = Mth.floor(bounds.minY - maxBelowFeet - 1.0);
        double highest = Double.NaN;

        for (double x : xs) {
            for (double z : zs) {
                for (int y = startY; y >= minY; y--) {
                    BlockPos pos = BlockPos.containing(x, y, z);
                    FluidState fluid = player.level().getFluidState(pos);
                    if (fluid.is(FluidTags.WATER)) {
                        BlockPos.MutableBlockPos top = pos.mutable();
                        int climbed = 0;
                        while (climbed < 16 && player.level().getFluidState(top.above()).is(FluidTags.WATER)) {
                            top.move(net.minecraft.core.Direction.UP);
                            climbed++;
                        }
                        FluidState topFluid = player.level().getFluidState(top);
                        double surface = top.getY() + topFluid.getHeight(player.level(), top);
                        if (surface >= bounds.minY - maxBelowFeet - 0.05) {
                            highest = Double.isFinite(highest) ? Math.max(highest, surface) : surface;
                        }
                        break;
                    }
                    if (!player.level().getBlockState(pos).isAir()) {
                        break;
                    }
                }
            }
        }
        return highest;
    }

    private static float solidLandingDistanceBelow(AbstractClientPlayer player, float maxDistance) {
        double footY = player.getBoundingBox().minY;
        Vec3 start = new Vec3(player.getX(), footY - 0.001, player.getZ());
        Vec3 end = start.add(0.0, -Math.max(1.0F, maxDistance), 0.0);
        HitResult hit = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return maxDistance;
        }
        return Math.max(0.0F, (float) (footY - hit.getLocation().y));
    }

    /**
     * Distance from the player's feet down to water in the column directly below.
     */
    private static float waterLandingDistanceDirectlyBelow(AbstractClientPlayer player) {
        return fluidLandingDistanceDirectlyBelow(player, FluidTags.WATER);
    }


    /**
     * Checks only the column directly below the feet, up to 48 blocks; a
     * non-air block before the fluid yields infinity.
     */
    private static float fluidLandingDistanceDirectlyBelow(AbstractClientPlayer player, TagKey<Fluid> tag) {
        double footY = player.getBoundingBox().minY;
        BlockPos.MutableBlockPos cursor = BlockPos.containing(player.getX(), footY - 0.01, player.getZ()).mutable();
        for (int i = 0; i < 48; i++) {
            FluidState fluid = player.level().getFluidState(cursor);
            if (fluid.is(tag)) {
                double y = cursor.getY() + fluid.getHeight(player.level(), cursor);
                return Math.max(0.0F, (float) (footY - y));
            }
            if (!player.level().getBlockState(cursor).isAir()) {
                return Float.POSITIVE_INFINITY;
            }
            cursor.move(net.minecraft.core.Direction.DOWN);
        }
        return Float.POSITIVE_INFINITY;
    }

    private static boolean isMiningTool(ItemStack stack) {
        return stack != null && !stack.isEmpty() && (stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.AXES)
                || stack.is(ItemTags.SHOVELS)
                || stack.is(ItemTags.HOES));
    }

    private static boolean isSword(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(ItemTags.SWORDS);
    }

    private boolean startGeneralItemChange(AnimationLibrary library, ItemStack stack,
                                           HumanoidArm visualArm) {
        HandedClip handedClip = handedClip(library, stack, "item_change", visualArm);
        AnimationLibrary.Clip clip = handedClip.clip();
        if (clip == null) {
            return false;
        }
        if (visualArm == HumanoidArm.LEFT) {
            itemChangeLeft.start(clip);
        } else {
            itemChangeRight.start(clip);
        }
        return true;
    }

    private boolean startHandIn(AnimationLibrary library, ItemStack stack,
                                HumanoidArm visualArm, boolean allowDefault) {
        // Without a default allowed, only items with their own "hand_in" binding animate.
        if (!allowDefault && !library.hasItemBinding(stack, "hand_in")) {
            return false;
        }
        HandedClip handedClip = handedClip(library, stack, "hand_in", visualArm);
        AnimationLibrary.Clip clip = handedClip.clip();
        if (clip == null) {
            return false;
        }
        handInMirrored = handedClip.mirror();
        handInLeft = visualArm == HumanoidArm.LEFT;
        handIn.start(clip);
        resetTimedPoseDuration(library, stack);
        return true;
    }

    private void resetTimedPoseDuration(AnimationLibrary library, ItemStack stack) {
        float duration = library.numericSetting(stack, "pose", "pose_duration", -1.0F);
        timedPoseItem = duration >= 0.0F && stack != null && !stack.isEmpty() ? stack.getItem() : null;
        timedPoseRemainingSeconds = duration;
    }


    private static HandedClip handedClip(AnimationLibrary library, ItemStack stack,
                                         String trigger, HumanoidArm visualArm) {
        AnimationLibrary.HandedAnimation selected = library.handedClipFor(stack, trigger,
                visualArm == HumanoidArm.LEFT);
        return new HandedClip(selected.clip(), selected.mirror());
    }

    private HandedClip nextAttackComboClip(AnimationLibrary library, ItemStack stack,
                                           HumanoidArm visualArm, int tick) {
        return attackCombo.next(stack, library.handedClipsFor(stack, "attack", visualArm == HumanoidArm.LEFT), tick);
    }


    private void consumePrimaryAction() {
        if (pendingPrimaryActions <= 0) {
            return;
        }
        pendingPrimaryActions--;
        pendingPrimaryActionTicks = 0;
        if (pendingPrimaryActions == 0) {
            pendingPrimaryBlockTarget = false;
            pendingPrimaryAttackStrength = 0.0F;
        }
    }

    private void beginGenericUse(AnimationLibrary library, ItemStack stack,
                                 HumanoidArm visualArm) {
        HandedClip handedClip = handedClip(library, stack, "useitem", visualArm);
        AnimationLibrary.Clip clip = handedClip.clip();
        if (clip == null) {
            handedClip = handedClip(library, stack, "interact", visualArm);
            clip = handedClip.clip();
        }
        if (clip == null) {
            handedClip = handedClip(library, ItemStack.EMPTY, "attack", visualArm);
            clip = handedClip.clip();
        }
        if (clip == null) {
            return;
        }

        stateTransition.captureForRetrigger(lastRenderedPoses);
        punch.cancel();
        toolSwing.cancel();
        swordAttack.cancel();
        useItemActionMirrored = handedClip.mirror();
        useItemAction.retriggerImmediate(clip, 1.0F);
    }

    private void beginBlockMining(AnimationLibrary library, ItemStack stack,
                                  HumanoidArm visualArm) {
        boolean wasActive = useItemAction.hasClip()
                || punch.hasClip()
                || toolSwing.hasClip()
                || swordAttack.hasClip()
                || handIn.hasClip()
                || itemSwitch.hasClip()
                || itemChangeLeft.hasClip()
                || itemChangeRight.hasClip();
        if (wasActive) {
            HandedClip handedClip = handedClip(library, stack, "mining", visualArm);
            AnimationLibrary.Clip miningClip = handedClip.clip();
            if (miningClip != null) {
                stateTransition.captureForRetrigger(lastRenderedPoses);
                miningMirrored = handedClip.mirror();
                mining.retriggerImmediate(miningClip, 1.0F);
            }
        }
        useItemAction.cancel();
        punch.cancel();
        toolSwing.cancel();
        swordAttack.cancel();
        handIn.cancel();
        itemSwitch.cancel();
        itemChangeLeft.cancel();
        itemChangeRight.cancel();
    }

    private boolean primaryRetriggerReady(AnimationLibrary library, ItemStack stack,
                                          boolean mining, boolean tool,
                                          boolean sword, boolean spear,
                                          boolean trident) {
        if (mining) {
            return !this.mining.isActive()
                    || this.mining.retriggerReady(library.retriggerProgress(stack, "mining", 50.0F));
        }
        if (tool && toolSwing.hasClip()) {
            return toolSwing.retriggerReady(library.retriggerProgress(stack, "attack", 50.0F));
        }
        if (sword && swordAttack.hasClip()) {
            return swordAttack.retriggerReady(library.retriggerProgress(stack, "attack", 50.0F));
        }
        if (spear && spearAttack.hasClip()) {
            return spearAttack.retriggerReady(library.retriggerProgress(stack, "spear", 50.0F));
        }
        if (trident && tridentAttack.hasClip()) {
            return tridentAttack.retriggerReady(library.retriggerProgress(stack, "attack", 50.0F));
        }
        return !punch.hasClip() || punch.retriggerReady(library.retriggerProgress(stack, "attack", 50.0F));
    }

    private float primaryActionCover(String boneName, float partialTick) {
        float cover = HeldPoseRules.cover(mining.clip,
                miningMirrored ? oppositeBone(boneName) : boneName,
                mining.renderWeight(partialTick));
        cover = Math.max(cover, HeldPoseRules.cover(toolSwing.clip,
                toolSwingMirrored ? oppositeBone(boneName) : boneName,
                toolSwing.renderWeight(partialTick)));
        cover = Math.max(cover, HeldPoseRules.cover(punch.clip,
                punchMirrored ? oppositeBone(boneName) : boneName,
                punch.renderWeight(partialTick)));
        cover = Math.max(cover, HeldPoseRules.cover(spearAttack.clip,
                spearAttackLeft ? oppositeBone(boneName) : boneName,
                spearAttack.renderWeight(partialTick)));
        cover = Math.max(cover, HeldPoseRules.cover(tridentAttack.clip,
                tridentAttackLeft ? oppositeBone(boneName) : boneName,
                tridentAttack.renderWeight(partialTick)));
        return Math.max(cover, HeldPoseRules.cover(swordAttack.clip,
                boneName, swordAttack.renderWeight(partialTick)));
    }

    private static boolean lunges(ItemStack stack) {
        return false;
    }

    private String idleBaseRole() {
        if (elytraFlying) {
            return "elytra_flight_base";
        }
        if (creativeFlying) {
            return "creative_flight_base";
        }
        if (climbing) {
            return "climbing_base";
        }
        if (diving) {
            return "diving_base";
        }
        if (waterDiveContact) {
            return "water_dive_contact_base";
        }
        if (waterDiveLooping) {
            return "water_dive_loop_base";
        }
        if (swimming) {
            return "swimming_base";
        }
        if (lavaDiving) {
            return "lava_dive_air_base";
        }
        if (lavaDiveContact) {
            return "lava_dive_contact_base";
        }
        if (diveLanding) {
            return "dive_landing_base";
        }
        return "falling_base";
    }

    private void noteLanding(AbstractClientPlayer player, AnimationLibrary library) {
        float heavyDistance = Math.max(0.5F, library.numericSetting("landing", "heavy_distance", 8.0F));
        float heavyVelocity = Math.max(0.05F, library.numericSetting("landing", "heavy_velocity", 0.95F));
        // Medium thresholds never exceed the heavy ones.
        float mediumDistance = Math.min(heavyDistance,
                Math.max(0.5F, library.numericSetting("landing", "medium_distance", 4.0F)));
        float mediumVelocity = Math.min(heavyVelocity,
                Math.max(0.05F, library.numericSetting("landing", "medium_velocity", 0.58F)));
        signals.landed = player.tickCount;
        signals.landingWeight = MotionSignals.landingWeight(airborneFallDistance, airbornePeakDownSpeed,
                mediumDistance, mediumVelocity, heavyDistance, heavyVelocity);
    }

    private void startSpearAttack(AnimationLibrary.Clip clip, boolean left) {
        if (clip == null) {
            return;
        }
        stateTransition.capture(lastRenderedPoses);
        spearAttackLeft = left;
        spearAttack.cancel();
        spearAttack.start(clip);
    }

    private void startTridentAttack(AnimationLibrary.Clip clip, boolean left) {
        if (clip == null) {
            return;
        }
        stateTransition.capture(lastRenderedPoses);
        tridentAttackLeft = left;
        tridentAttack.cancel();
        tridentAttack.start(clip, 1.0F);
    }

    private static HumanoidArm visualArm(AbstractClientPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }


    private final MotionSignals signals = new MotionSignals();
    private final AttackCombo attackCombo = new AttackCombo();
    private final OneShotLayer handIn = new OneShotLayer(8F, 6F, 0F, 0.33333334F);
    private final OneShotLayer swordAttack = new OneShotLayer(8F, 6F, 0F, 0.33333334F);
    private final LoopLayer mining = new LoopLayer(8F, 6F, 1F, true);
    private final OneShotLayer useItemAction = new OneShotLayer(8F, 6F, 0F, 0.33333334F);
    private final OneShotLayer toolSwing = new OneShotLayer(8F, 6F, 0F, 0.33333334F);
    private final OneShotLayer itemSwitch = new OneShotLayer(8F, 6F, 0F, 0.33333334F);
    private final OneShotLayer itemChangeLeft = new OneShotLayer(8F, 6f, 0F, 0.33333334F);
    private final OneShotLayer itemChangeRight = new OneShotLayer(8F, 6f, 0F, 0.33333334F);
    private final OneShotLayer spearAttack = new OneShotLayer(8F, 6F, 0F, 0.33333334F);
    private final OneShotLayer tridentAttack = new OneShotLayer(8F, 6F, 0F, 0.33333334F);


    private final OneShotLayer punch = new OneShotLayer(8F, 6F, 0F, 0.33333334F);

    private final PoseTransition stateTransition = new PoseTransition(6F);
    private final Map<String, Pose> lastRenderedPoses = new HashMap<>();

    private boolean creativeFlying;
    private boolean climbing;
    private float airborneFallDistance;
    private float airbornePeakDownSpeed;

    private boolean diving;
    private boolean diveLanding;
    private boolean swimming;
    private boolean waterDiveContact;
    private boolean waterDiveLooping;
    private boolean lavaDiving;
    private boolean lavaDiveContact;
    private boolean elytraFlying;
    private boolean spearAttackLeft;
    private boolean tridentAttackLeft;
    private boolean handInLeft;
    private Item timedPoseItem;
    private float timedPoseRemainingSeconds = -1.0F;
    private boolean handInMirrored;
    private boolean miningMirrored;
    private boolean toolSwingMirrored;
    private boolean punchMirrored;
    private boolean useItemActionMirrored;
    private int pendingPrimaryActions;
    private int pendingPrimaryActionTicks;
    private boolean pendingPrimaryBlockTarget;
    private float pendingPrimaryAttackStrength;
}
