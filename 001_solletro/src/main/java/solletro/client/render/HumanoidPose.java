/*
 * Snapshots and restores the transforms of a humanoid model's root and six limb parts as one
 * value, using capture and apply in the same part order.
 */
package solletro.client.render;

import net.minecraft.client.model.HumanoidModel;

import solletro.client.animation.ModelPose;

/** Complete humanoid model transform. */
public record HumanoidPose(
	ModelPose root,
	ModelPose head,
	ModelPose body,
	ModelPose leftArm,
	ModelPose rightArm,
	ModelPose leftLeg,
	ModelPose rightLeg
) {
	/**
	 * For a model that is not a player model, the root captured is the synthetic extra root.
	 */
	public static HumanoidPose capture(HumanoidModel<?> model) {
		return new HumanoidPose(
			ModelPose.capture(PlayerModelRoot.root(model)), ModelPose.capture(model.head),
			ModelPose.capture(model.body), ModelPose.capture(model.leftArm),
			ModelPose.capture(model.rightArm), ModelPose.capture(model.leftLeg),
			ModelPose.capture(model.rightLeg)
		);
	}

	/**
	 * Applying to a different model writes onto that model's parts, including its own root.
	 */
	public void apply(HumanoidModel<?> model) {
		root.apply(PlayerModelRoot.root(model));
		head.apply(model.head); body.apply(model.body);
		leftArm.apply(model.leftArm); rightArm.apply(model.rightArm);
		leftLeg.apply(model.leftLeg); rightLeg.apply(model.rightLeg);
	}
}
