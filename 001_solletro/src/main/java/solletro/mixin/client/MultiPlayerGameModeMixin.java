/*
 * Animates the client player for use actions that the game accepts. Each head hook copies the held
 * stack and sets flags in this instance's fields before item, block or entity use runs. The
 * matching return hook reads the interaction result, chooses which PlayerAnimationEngine trigger
 * to fire, then clears those fields. For block use, two hooks inside performUseItemOn record
 * whether the block or the item handled the click, so the return hook can tell an "interact"
 * gesture from an item use. Releasing a charged bow or trident is animated at the head of
 * releaseUsingItem.
 */
package solletro.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import solletro.client.PlayerAnimationEngine;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
	/**
	 * Set at the head of useItem and cleared at its return, so it only means something between
	 * those two hooks.
	 */
	@Unique private boolean solletro$fireworkFlightAttempt;
	@Unique private boolean solletro$crossbowShotAttempt;
	/**
	 * A copy, so the stack seen at return is the one from before the use ran, even if the use
	 * consumed or changed the held stack.
	 */
	@Unique private ItemStack solletro$useItemStack = ItemStack.EMPTY;
	/**
	 * Rewritten at every useItem head and never reset at return.
	 */
	@Unique private String solletro$useEvent = "use";
	@Unique private ItemStack solletro$blockUseStack = ItemStack.EMPTY;
	/**
	 * Starts false at each useItemOn, becomes true just before the block's own handler runs, and
	 * goes back to false if the item's useOn runs after that.
	 */
	@Unique private boolean solletro$blockHandledUse;
	@Unique private ItemStack solletro$entityUseStack = ItemStack.EMPTY;

	@Inject(method = "useItem", at = @At("HEAD"))
	private void solletro$captureFireworkAttempt(
		Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir
	) {
		solletro$fireworkFlightAttempt = player instanceof AbstractClientPlayer
			&& player.isFallFlying()
			&& player.getItemInHand(hand).is(Items.FIREWORK_ROCKET);
		// The charge is read here, before the shot can run during the call.
		solletro$crossbowShotAttempt = player instanceof AbstractClientPlayer
			&& player.getItemInHand(hand).getItem() instanceof CrossbowItem
			&& CrossbowItem.isCharged(player.getItemInHand(hand));
		solletro$useItemStack = player.getItemInHand(hand).copy();
		// A fishing rod with no hook out gives "cast" and one with a hook out gives "reel". Every
		// other item gives "use".
		solletro$useEvent = solletro$useItemStack.is(Items.FISHING_ROD)
			? player.fishing == null ? "cast" : "reel" : "use";
	}

	@Inject(method = "useItem", at = @At("RETURN"))
	private void solletro$confirmFireworkBoost(
		Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir
	) {
		// A firework boost counts only if it started while fall flying and the result consumed the
		// action.
		boolean accepted = solletro$fireworkFlightAttempt
			&& cir.getReturnValue() != null && cir.getReturnValue().consumesAction();
		boolean crossbowShotAccepted = solletro$crossbowShotAttempt
			&& cir.getReturnValue() != null && cir.getReturnValue().consumesAction();
		// The flags and the snapshot are cleared before any trigger fires, so a later call cannot
		// reuse them.
		solletro$fireworkFlightAttempt = false;
		solletro$crossbowShotAttempt = false;
		ItemStack acceptedUseStack = solletro$useItemStack;
		solletro$useItemStack = ItemStack.EMPTY;
		// The generic use animation also fires when the result did not consume the action, as long
		// as isToolUseAttempt accepts the attempt.
		if (cir.getReturnValue() != null && (cir.getReturnValue().consumesAction()
			|| PlayerAnimationEngine.isToolUseAttempt(
				acceptedUseStack, player.getMainHandItem(), hand, cir.getReturnValue()))
			&& player instanceof AbstractClientPlayer clientPlayer) {
			PlayerAnimationEngine.triggerUseItem(clientPlayer, hand, acceptedUseStack, solletro$useEvent);
		}
		if (accepted && player instanceof AbstractClientPlayer fireworkPlayer) {
			PlayerAnimationEngine.triggerElytraFirework(fireworkPlayer);
		}
		if (crossbowShotAccepted && player instanceof AbstractClientPlayer crossbowPlayer) {
			PlayerAnimationEngine.triggerCrossbowShoot(crossbowPlayer, hand);
		}
	}

	@Inject(method = "useItemOn", at = @At("HEAD"))
	private void solletro$captureBlockUse(
		LocalPlayer player, InteractionHand hand, BlockHitResult hit,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		solletro$blockUseStack = player.getItemInHand(hand).copy();
		solletro$blockHandledUse = false;
	}

	@Inject(method = "performUseItemOn", at = @At(
		value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;"
			+ "useWithoutItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;"
			+ "Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult;"
	))
	private void solletro$blockHandlesInteraction(
		LocalPlayer player, InteractionHand hand, BlockHitResult hit,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		// This runs just before BlockState.useWithoutItem, which marks the block as the handler.
		solletro$blockHandledUse = true;
	}

	@Inject(method = "performUseItemOn", at = @At(
		value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;"
			+ "useOn(Lnet/minecraft/world/item/context/UseOnContext;)Lnet/minecraft/world/InteractionResult;"
	))
	private void solletro$itemHandlesBlockUse(
		LocalPlayer player, InteractionHand hand, BlockHitResult hit,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		// This runs just before ItemStack.useOn, which gives the interaction back to the item.
		solletro$blockHandledUse = false;
	}

	@Inject(method = "useItemOn", at = @At("RETURN"))
	private void solletro$confirmBlockUse(
		LocalPlayer player, InteractionHand hand, BlockHitResult hit,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		// A block-handled, consumed click animates as "interact" only when it counts as a world
		// gesture. Otherwise it falls to the generic branch below.
		if (solletro$blockHandledUse && cir.getReturnValue() != null
			&& cir.getReturnValue().consumesAction()) {
			if (PlayerAnimationEngine.isWorldInteractionGesture(cir.getReturnValue())) {
				PlayerAnimationEngine.triggerUseItem(player, hand, solletro$blockUseStack, "interact");
			}
		} else if (cir.getReturnValue() != null && cir.getReturnValue().consumesAction()
			|| PlayerAnimationEngine.isToolUseAttempt(
				solletro$blockUseStack, player.getMainHandItem(), hand, cir.getReturnValue())) {
			PlayerAnimationEngine.triggerUseItem(player, hand, solletro$blockUseStack);
		}
		solletro$blockUseStack = ItemStack.EMPTY;
	}

	@Inject(method = "interact", at = @At("HEAD"))
	private void solletro$captureEntityUse(
		Player player, Entity target, InteractionHand hand,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		solletro$entityUseStack = player.getItemInHand(hand).copy();
	}

	@Inject(method = "interact", at = @At("RETURN"))
	private void solletro$confirmEntityUse(
		Player player, Entity target, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir
	) {
		// interact and interactAt share one decision path through solletro$acceptedEntityUse.
		solletro$acceptedEntityUse(player, hand, cir.getReturnValue());
	}

	@Inject(method = "interactAt", at = @At("HEAD"))
	private void solletro$captureEntityUseAt(
		Player player, Entity target, EntityHitResult hit, InteractionHand hand,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		solletro$entityUseStack = player.getItemInHand(hand).copy();
	}

	@Inject(method = "interactAt", at = @At("RETURN"))
	private void solletro$confirmEntityUseAt(
		Player player, Entity target, EntityHitResult hit, InteractionHand hand,
		CallbackInfoReturnable<InteractionResult> cir
	) {
		solletro$acceptedEntityUse(player, hand, cir.getReturnValue());
	}

	@Unique
	private void solletro$acceptedEntityUse(
		Player player, InteractionHand hand, InteractionResult result
	) {
		// A swinging world-interaction result plays "interact" and returns early, so the generic
		// use trigger below does not also fire.
		if (player instanceof AbstractClientPlayer clientPlayer
			&& result != null && result.shouldSwing()
			&& PlayerAnimationEngine.isWorldInteractionGesture(result)) {
			PlayerAnimationEngine.triggerUseItem(clientPlayer, hand, solletro$entityUseStack, "interact");
			solletro$entityUseStack = ItemStack.EMPTY;
			return;
		}
		if (player instanceof AbstractClientPlayer animatedPlayer
			&& (result != null && result.consumesAction()
				|| PlayerAnimationEngine.isToolUseAttempt(
					solletro$entityUseStack, player.getMainHandItem(), hand, result))) {
			PlayerAnimationEngine.triggerUseItem(animatedPlayer, hand, solletro$entityUseStack);
		}
		solletro$entityUseStack = ItemStack.EMPTY;
	}

	@Inject(method = "releaseUsingItem", at = @At("HEAD"))
	private void solletro$captureRelease(Player player, CallbackInfo ci) {
		// Bows need at least 3 ticks of use and either creative instant build or ammo. Tridents
		// need 10 ticks. A bow released after 2 ticks therefore triggers nothing.
		ItemStack stack = player.getUseItem();
		if (!(player instanceof AbstractClientPlayer clientPlayer)) {
			return;
		}
		boolean bowShot = stack.getItem() instanceof BowItem
			&& player.getTicksUsingItem() >= 3
			&& (player.getAbilities().instabuild || !player.getProjectile(stack).isEmpty());
		boolean tridentShot = stack.is(Items.TRIDENT)
			&& player.getTicksUsingItem() >= 10;
		if (bowShot || tridentShot) {
			// The hand comes from the player's active use, because releaseUsingItem receives no
			// hand.
			PlayerAnimationEngine.triggerUseItem(clientPlayer, player.getUsedItemHand(), stack, "release");
		}
	}
}
