// Stand-in for Minecraft 1.21.1's CrossbowItem: loaded while used, charged while it holds projectiles.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends ProjectileWeaponItem {
	public CrossbowItem(Properties properties) {
		super(properties);
	}

	public static boolean isCharged(ItemStack stack) {
		ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
		return charged != null && !charged.isEmpty();
	}

	@Override
	public UseAnim getUseAnimation(ItemStack stack) {
		return UseAnim.CROSSBOW;
	}

	/** The 25-tick load plus 3 ticks. */
	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return 28;
	}
}
