/*
 * Reports each time HumanoidModel finishes posing the right arm, the left arm or the attack swing,
 * passing the model to ForeignPoseJournal.completedVanilla.
 */
package solletro.mixin.client;

import net.minecraft.client.model.HumanoidModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.render.ForeignPoseJournal;

/**
 * Priority 4000, well above Mixin's default of 1000, orders this mixin against others that also
 * target HumanoidModel.
 */
@Mixin(value = HumanoidModel.class, priority = 4000)
public abstract class ForeignPoseBodyMixin {
	@Inject(method = {
		"poseRightArm",
		"poseLeftArm",
		"setupAttackAnimation"
	}, at = @At("RETURN"))
	private void vanillaReturn(CallbackInfo ci) {
		ForeignPoseJournal.completedVanilla(this);
	}
}
