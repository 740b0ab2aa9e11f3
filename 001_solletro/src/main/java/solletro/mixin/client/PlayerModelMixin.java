/*
 * Gives every PlayerModel its own empty root ModelPart, exposed through PlayerModelRoot. At the
 * start of each setupAnim it resets that model's frame pose and opens a foreign-locomotion frame.
 */
package solletro.mixin.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.render.ForeignLocomotionFrame;
import solletro.client.render.PlayerModelRoot;

@Mixin(value = PlayerModel.class, priority = 900)
public abstract class PlayerModelMixin implements PlayerModelRoot {
	/**
	 * Has no cubes and no children, and there is one per model instance.
	 */
	@Unique private final ModelPart solletro$root =
		new ModelPart(java.util.List.of(), java.util.Map.of());

	@Override
	public ModelPart solletro$root() {
		return this.solletro$root;
	}

	@Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
	private void solletro$resetFramePose(CallbackInfo ci) {
		// Running at the head means the reset comes before any posing inside setupAnim for this
		// frame.
		PlayerModelRoot.reset((PlayerModel<?>) (Object) this);
		ForeignLocomotionFrame.beginFrame(this);
	}
}
