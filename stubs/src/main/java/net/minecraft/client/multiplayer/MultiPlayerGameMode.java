// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode: the local player's attacks and uses, decided as a plain game
// would: a block that reacts to a click takes it, else the held item; an item used in the air is used by its item.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Every action here stays on the client, while the game's version also sends each one to the
 * server.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> result = stack.use(minecraft.level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return performUseItemOn(player, hand, hit);
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
        // Sneaking alone skips the block, and the held item's own use on the block is never tried.
        // The game skips the block only when sneaking with something in either hand.
        if (!player.isShiftKeyDown()) {
            InteractionResult result = state.useWithoutItem(minecraft.level, player, hit);
            if (result.consumesAction()) return result;
        }
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        // This always returns PASS, while the game lets the player interact with the entity.
        return InteractionResult.PASS;
    }

    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void attack(Player player, Entity target) {
        // Only the swing cooldown resets; unlike the game, the target is never attacked.
        player.resetAttackStrengthTicker();
    }

    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
    }
}
