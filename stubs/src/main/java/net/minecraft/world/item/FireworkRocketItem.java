// Stand-in for Minecraft 1.21.1's FireworkRocketItem: used while gliding, a rocket is spent to boost the flight. The
// stand-in has no elytra flight to speed up, so only the rocket is spent.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FireworkRocketItem extends Item {
	public FireworkRocketItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (!player.isFallFlying()) return InteractionResultHolder.pass(stack);
		// Spent here on either side; Minecraft spends it only server-side.
		if (!player.getAbilities().instabuild) stack.shrink(1);
		return InteractionResultHolder.success(stack);
	}
}
