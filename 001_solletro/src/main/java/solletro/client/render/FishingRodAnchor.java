/*
 * Computes the world position of the tip of a fishing rod held by a third-person player. sample
 * picks the hand showing a rod and poses a cached sampler model for that player's renderer. It
 * rebuilds the renderer's transform chain in a PoseStack, then goes through the hand attachment
 * and the item's display transform before RodRigs supplies the tip point. Each call overwrites the
 * shared sampler state.
 */
package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.animation.LocomotionController;
import solletro.mixin.client.AvatarRendererAccessor;

/**
 * Finds the world position of the tip of a third-person player's visible fishing rod,
 * posing a private sampler model the way the player renderer does.
 */
public final class FishingRodAnchor {
    /**
     * Weak keys let a sampler go with its renderer; its slim flag comes from the first player
     * sampled through that renderer.
     */
    private static final Map<PlayerRenderer, Sampler> SAMPLERS = new WeakHashMap<>();

    private FishingRodAnchor() {}

    public static Vec3 sample(AbstractClientPlayer player, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        // && binds tighter than ||, so only the first-person check depends on being the local
        // player; sleeping or spectating players always give null.
        if (player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()
                || player.isSleeping() || player.isSpectator()) return null;
        HumanoidArm arm = player.getMainArm();
        ItemStack renderedRod = visualStack(player, arm);
        // Main arm first, then the other arm, each read through visualStack so a pending hand swap
        // shows its delayed item.
        if (!(renderedRod.getItem() instanceof FishingRodItem)) {
            arm = arm.getOpposite();
            renderedRod = visualStack(player, arm);
        }
        if (!(renderedRod.getItem() instanceof FishingRodItem)) return null;
        PlayerRenderer renderer = (PlayerRenderer) minecraft.getEntityRenderDispatcher().getRenderer(player);
        Sampler sampler = SAMPLERS.computeIfAbsent(renderer, unused -> {
            boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
            return new Sampler(new PlayerModel(minecraft.getEntityModels().bakeLayer(
                    slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim));
        });
        PlayerPoseState state = sampler.state;
        state.extract(player, sampler.model, partialTick);
        // The body rotation is adjusted here because setupRotations below reads state.bodyRot.
        AvatarRenderStateTracker.applyBodyRotationBlend(player, state, partialTick);
        PlayerAnimationEngine.prepareStationaryTurning(player, state, partialTick);
        // Same order as BoatRowingPose.solve: offset, scale, setup rotations, X/Y flip, renderer
        // scale, then the 1.501 drop; changing it moves the tip.
        PoseStack stack = new PoseStack();
        Vec3 offset = renderer.getRenderOffset(player, partialTick);
        stack.translate(offset.x, offset.y, offset.z);
        stack.scale(state.scale, state.scale, state.scale);
        AvatarRendererAccessor transforms = (AvatarRendererAccessor) renderer;
        transforms.solletro$setupRotations(player, stack, state.ageInTicks, state.bodyRot,
                partialTick, state.scale);
        stack.scale(-1.0F, -1.0F, 1.0F);
        transforms.solletro$scale(player, stack, partialTick);
        stack.translate(0.0F, -1.501F, 0.0F);
        // Posed before attach reads the arm parts, so the hand transform uses this frame's limb
        // angles.
        sampler.model.setupAnim(player, state.walkAnimationPos, state.walkAnimationSpeed,
                state.ageInTicks, state.yRot, state.xRot);
        ItemDisplayContext context = arm == HumanoidArm.RIGHT
                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        BakedModel baked = minecraft.getItemRenderer().getModel(renderedRod, player.level(), player, 0);
        ItemTransform itemTransform = baked.getTransforms().getTransform(context);
        List<BakedQuad> quads = new ArrayList<>();
        RandomSource random = RandomSource.create(42L);
        // Six faced quad lists, then the unculled ones.
        for (int face = 0; face <= 6; face++) {
            // Reseeding before each face makes the quad lists repeatable across calls.
            random.setSeed(42L);
            quads.addAll(baked.getQuads(null,
                    face == 6 ? null : Direction.values()[face], random));
        }
        String bone = arm == HumanoidArm.RIGHT ? "right_item" : "left_item";
        attach(stack, sampler.model, state, arm, PlayerAnimationEngine.avatarItemPose(player, bone));
        applyBakedItemTransform(stack, itemTransform, arm == HumanoidArm.LEFT);
        // The stack turns the item-space point into an offset from the render position, so
        // state.x/y/z are added for world coordinates.
        Vector3fc start = RodRigs.tip(renderedRod.getItem(), quads, itemTransform, arm == HumanoidArm.LEFT);
        Vector3f tip = stack.last().pose().transformPosition(start, new Vector3f());
        return new Vec3(state.x + tip.x, state.y + tip.y, state.z + tip.z);
    }

    /** Applies the item's display transform, then centers the item model. */
    public static void applyBakedItemTransform(PoseStack stack, ItemTransform transform, boolean left) {
        // The display transform comes first; the half-unit shift then centres the 0..1 item cube
        // on the origin.
        transform.apply(left, stack);
        stack.translate(-0.5F, -0.5F, -0.5F);
    }

    /** Moves the stack from the model root to the held item's origin in the given hand. */
    public static void attach(PoseStack stack, PlayerModel model, PlayerPoseState state, HumanoidArm arm,
                              LocomotionController.ItemPose pose) {
        // Root, then hand, then fixed turns and a side shift mirrored in X for the left arm,
        // before HeldItemAnimation adds the animated pose.
        PlayerModelRoot.root(model).translateAndRotate(stack);
        model.translateToHand(arm, stack);
        stack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        stack.mulPose(Axis.YP.rotationDegrees(180.0F));
        stack.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        HeldItemAnimation.apply(stack, pose);
    }

    private static ItemStack visualStack(AbstractClientPlayer player, HumanoidArm arm) {
        ItemStack delayed = PlayerAnimationEngine.delayedHandSwapVisual(player, arm);
        // The arm is mapped to the main or off hand by comparing it with the player's main arm.
        return delayed != null ? delayed : arm == player.getMainArm()
                ? player.getMainHandItem() : player.getOffhandItem();
    }

    private static final class Sampler {
        private final PlayerModel model;
        private final PlayerPoseState state = new PlayerPoseState();

        private Sampler(PlayerModel model) {
            this.model = model;
        }
    }
}
