/*
 * Changes how the held-item layer renders items for client players. It picks the stack from the
 * mod's pose state, moves the pose stack by the mod's item animation, records the item for the
 * spatial GUI layer and brackets the render with fishing-line tracking. Other living entities
 * render exactly as vanilla would. When the local player is in shoulder-camera view holding a
 * filled map, the map renderer is called instead of the item renderer.
 */
package solletro.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import solletro.client.PlayerAnimationEngine;
import solletro.client.PlayerPoseState;
import solletro.client.camera.ShoulderCameraController;
import solletro.client.compat.SpatialGuiCompat;
import solletro.client.map.MapViewState;
import solletro.client.render.AvatarRenderStateTracker;
import solletro.client.render.FishingRodLines;
import solletro.client.render.HeldItemAnimation;

@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {
	@WrapOperation(
		method = "renderArmWithItem",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V"
		)
	)
	private void solletro$item(
		ItemInHandRenderer itemInHandRenderer,
		LivingEntity entity,
		ItemStack itemStack,
		ItemDisplayContext displayContext,
		boolean leftHand,
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight,
		Operation<Void> original
	) {
		// Non-players get the untouched call with the original arguments.
		if (!(entity instanceof AbstractClientPlayer player)) {
			original.call(itemInHandRenderer, entity, itemStack, displayContext, leftHand, poseStack, buffer, packedLight);
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		// A player's renderer is cast to PlayerRenderer to get the model that stateFor needs
		// alongside the player.
		PlayerModel<?> model = ((PlayerRenderer) minecraft.getEntityRenderDispatcher().getRenderer(player)).getModel();
		PlayerPoseState state = AvatarRenderStateTracker.stateFor(
			player,
			model,
			minecraft.getTimer().getGameTimeDeltaPartialTick(true)
		);
		// The vanilla itemStack argument is ignored for players: a pending delayed hand-swap stack
		// wins, else the pose state's stack for that hand. For example, leftHand true with no
		// delayed swap gives state.leftHandItemStack.
		HumanoidArm arm = leftHand ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
		ItemStack delayed = PlayerAnimationEngine.delayedHandSwapVisual(player, arm);
		ItemStack stack = delayed != null ? delayed : leftHand ? state.leftHandItemStack : state.rightHandItemStack;
		// Applied to the pose stack before anything is drawn, so both the GUI snapshot and the
		// item render see the animated transform.
		HeldItemAnimation.apply(poseStack, PlayerAnimationEngine.avatarItemPose(player, leftHand ? "left_item" : "right_item"));
		SpatialGuiCompat.keepItem(state, arm, stack, poseStack, packedLight, OverlayTexture.NO_OVERLAY, 0);
		FishingRodLines.beginHeld(state, player, arm, stack);
		// The finally block keeps beginHeld and endHeld paired even if rendering throws.
		try {
			// renderMap takes no display context or hand, so this branch ignores displayContext
			// and leftHand.
			if (minecraft.player == player && ShoulderCameraController.isActive() && MapViewState.isFilledMap(stack)) {
				((ItemInHandRendererAccessor) itemInHandRenderer).solletro$map(
					poseStack,
					buffer,
					packedLight,
					stack
				);
			} else {
				// The chosen stack, not vanilla's, is passed on.
				original.call(itemInHandRenderer, entity, stack, displayContext, leftHand, poseStack, buffer, packedLight);
			}
		} finally {
			FishingRodLines.endHeld();
		}
	}
}
