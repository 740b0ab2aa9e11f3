package solletro.client.face.api;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/** Minecraft's own animation state for this frame. */
public interface FacePose {

    /**
     * A snapshot of one avatar for one frame, from FacePoses.pose. That method may return null,
     * and FacePlayerRendererMixin then keeps the vanilla skin.
     */
    int id();

    float ageInTicks();

    float bodyRot();

    float xRot();

    float attackTime();

    float deathTime();

    boolean isSpectator();

    boolean isInvisible();

    boolean isInvisibleToPlayer();

    boolean isCrouching();

    boolean isInWater();

    boolean isVisuallySwimming();

    boolean isFallFlying();

    boolean isPassenger();

    boolean isUsingItem();

    boolean isAutoSpinAttack();

    boolean isFullyFrozen();

    boolean displayFireAnimation();

    boolean hasRedOverlay();

    HumanoidArm mainArm();

    InteractionHand useItemHand();

    HumanoidModel.ArmPose rightArmPose();

    HumanoidModel.ArmPose leftArmPose();

    ItemStack rightHandItemStack();

    ItemStack leftHandItemStack();

    ResourceLocation skinTexture();

    /** Whether the pose is in effect for this avatar this frame. */
    boolean hasPose(Pose p);

    /** Whether the avatar renders with the glowing outline. */
    boolean appearsGlowing();
}
