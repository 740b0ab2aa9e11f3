// Stand-in for Minecraft 1.21.1's CrossbowItem: loaded while used (with ammunition at hand), charged while it holds
// projectiles; used charged, it shoots them.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

public class CrossbowItem extends ProjectileWeaponItem {
	public CrossbowItem(Properties properties) {
		super(properties);
	}

	public static boolean isCharged(ItemStack stack) {
		ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
		return charged != null && !charged.isEmpty();
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (isCharged(stack)) {
			// Only clears the loaded projectiles; the game's crossbow also shoots them here.
			stack.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of()));
			return InteractionResultHolder.consume(stack);
		}
		return player.getProjectile(stack).isEmpty() ? InteractionResultHolder.fail(stack) : super.use(level, player, hand);
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.CROSSBOW;
	}

	/** The 25-tick load plus 3 ticks. */
	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// Ignores Quick Charge, which shortens the load in the game.
		return 28;
	}
}
