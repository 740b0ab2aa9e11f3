/*
 * Wraps the armour layer's copyPropertiesTo call, which copies the body model's pose onto the
 * armour model. After that copy, a player drawn with a PlayerModel has the armour model and its
 * render state from AvatarRenderStateTracker.stateFor handed to TouchMotionBridge.carryArmor.
 * Other entities, and parents that are not PlayerModel, get only the vanilla copy.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import solletro.client.compat.TouchMotionBridge;
import solletro.client.render.AvatarRenderStateTracker;

/** Armour worn by a player takes the pose Touch & Motion drew once the body's pose is copied onto it. */
@Mixin(HumanoidArmorLayer.class)
public abstract class ArmorLayerPoseMixin {
	/**
	 * ordinal = 2 picks the third float argument of render as the partial tick, so stateFor looks
	 * up the same frame the body was drawn with.
	 */
	@WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;copyPropertiesTo(Lnet/minecraft/client/model/HumanoidModel;)V"))
	private void solletro$carryArmor(HumanoidModel<?> parent, HumanoidModel<?> armour, Operation<Void> original,
		@Local(argsOnly = true) LivingEntity entity, @Local(argsOnly = true, ordinal = 2) float partialTick) {
		// The vanilla copy runs first so that whatever carryArmor writes lands on top of the
		// copied pose instead of being overwritten by it.
		original.call(parent, armour);
		if (entity instanceof AbstractClientPlayer player && parent instanceof PlayerModel<?> model) {
			TouchMotionBridge.carryArmor(armour, AvatarRenderStateTracker.stateFor(player, model, partialTick));
		}
	}
}
