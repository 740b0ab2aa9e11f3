// Stand-in for Minecraft 1.21.1's HumanoidModel: the six humanoid parts and a plain walking pose.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        this.swimAmount = entity.getSwimAmount(partialTick);
    }

    /** Head follows the look, arms and legs swing with the walk, then the arm poses, the attack and the hat. */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        body.yRot = 0.0F;
        float swing = Mth.cos(limbSwing * 0.6662F) * limbSwingAmount;
        rightArm.xRot = swing;
        leftArm.xRot = -swing;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = -1.4F * swing;
        leftLeg.xRot = 1.4F * swing;
        // Only leg pitch is set here; the game also spreads the legs outward and lowers both arms
        // when riding.
        if (riding) {
            rightLeg.xRot = -1.4137167F;
            leftLeg.xRot = -1.4137167F;
        }
        poseRightArm(entity);
        poseLeftArm(entity);
        setupAttackAnimation(entity, ageInTicks);
        // Only body tilt and leg depth change here; the game also lowers head, body and limbs and
        // resets them when not crouching.
        if (crouching) {
            body.xRot = 0.5F;
            rightLeg.z = 4.1F;
            leftLeg.z = 4.1F;
        } else {
            body.xRot = 0.0F;
        }
        hat.copyFrom(head);
    }

    /**
     * Only BLOCK, ITEM and BOW_AND_ARROW move the arm here; the game also poses spears, crossbows,
     * spyglass, horn and brush.
     */
    private void poseRightArm(T entity) {
        if (rightArmPose == ArmPose.BLOCK) rightArm.xRot = rightArm.xRot * 0.5F - 0.9424779F;
        else if (rightArmPose == ArmPose.ITEM) rightArm.xRot = rightArm.xRot * 0.5F - Mth.PI / 10.0F;
        else if (rightArmPose == ArmPose.BOW_AND_ARROW) rightArm.xRot = -Mth.PI / 2.0F + head.xRot;
    }

    private void poseLeftArm(T entity) {
        if (leftArmPose == ArmPose.BLOCK) leftArm.xRot = leftArm.xRot * 0.5F - 0.9424779F;
        else if (leftArmPose == ArmPose.ITEM) leftArm.xRot = leftArm.xRot * 0.5F - Mth.PI / 10.0F;
        else if (leftArmPose == ArmPose.BOW_AND_ARROW) leftArm.xRot = -Mth.PI / 2.0F + head.xRot;
    }

    protected void setupAttackAnimation(T entity, float ageInTicks) {
        if (attackTime <= 0.0F) return;
        // Always the right arm here; the game swings whichever arm the entity attacks with.
        float swing = Mth.sin((float) Math.sqrt(attackTime) * Mth.TWO_PI) * 0.2F;
        body.yRot = swing;
        rightArm.xRot -= Mth.sin(attackTime * Mth.PI) * 1.2F;
        rightArm.yRot += body.yRot * 2.0F;
    }

    /** Hands this model's pose on to a model worn over it (armour): the flags, arm poses and the parts' poses. */
    public void copyPropertiesTo(HumanoidModel<T> model) {
        model.attackTime = attackTime;
        model.riding = riding;
        model.young = young;
        model.leftArmPose = leftArmPose;
        model.rightArmPose = rightArmPose;
        model.crouching = crouching;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        for (ModelPart part : parts()) part.render(pose, buffer, light, overlay, color);
    }

    /** The parts drawn, in order. */
    protected Iterable<ModelPart> parts() {
        return java.util.List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(pose);
    }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
