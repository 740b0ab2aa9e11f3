// Stand-in for Minecraft 1.21.1's FishingRodItem: the fishing rod; used, it casts a hook, or reels in the one it cast.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class FishingRodItem extends Item {
	public FishingRodItem(Properties properties) {
		super(properties);
	}

	/** The server's part is done here: the hook is added to the level, or taken out of it. */
	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		if (player.fishing != null) {
			player.fishing.discard();
		} else {
			level.addFreshEntity(new FishingHook(player, level));
		}
		return InteractionResultHolder.success(player.getItemInHand(hand));
	}
}
