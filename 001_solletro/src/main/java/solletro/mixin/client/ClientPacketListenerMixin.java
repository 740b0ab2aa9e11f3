package solletro.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.PlayerAnimationEngine;

/**
 * Drives client-side player reactions from incoming packets. Entity events 29
 * and 30 play the shield reaction on the affected player (30 marks the parry
 * variant); every other event id is left untouched. Damage events record the
 * hit and queue the hurt animation for the local player.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
	/**
	 * Injected at TAIL so the reaction runs after vanilla has finished handling the same entity
	 * event.
	 */
	@Inject(method = "handleEntityEvent", at = @At("TAIL"))
	private void solletro$shieldReaction(ClientboundEntityEventPacket packet, CallbackInfo ci) {
		byte eventId = packet.getEventId();
		if (eventId != 29
				&& eventId != 30) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return;
		}
		Entity entity = packet.getEntity(minecraft.level);
		// An unknown entity id yields null, which fails the instanceof check, so the packet is
		// skipped without error.
		if (entity instanceof AbstractClientPlayer player) {
			PlayerAnimationEngine.triggerShieldReaction(player, eventId == 30);
		}
	}

	@Inject(method = "handleDamageEvent", at = @At("TAIL"))
	private void solletro$queueHurtAnimation(ClientboundDamageEventPacket packet, CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();
		// Every client player hit is recorded, the local one included; the local player also gets
		// triggerHurt below.
		if (minecraft.level != null && minecraft.level.getEntity(packet.entityId()) instanceof AbstractClientPlayer hit) {
			DamageSource source = packet.getSource(minecraft.level);
			// A source that does not resolve passes a null position instead of skipping the hit.
			PlayerAnimationEngine.noteHit(hit, source == null ? null : source.getSourcePosition());
		}
		LocalPlayer local = minecraft.player;
		// Queue the hurt animation for the local player; the damage source position
		// lets the animation face the player toward its attacker.
		if (local != null
				&& minecraft.level != null
				&& packet.entityId() == local.getId()) {
			DamageSource source = packet.getSource(minecraft.level);
			PlayerAnimationEngine.triggerHurt(local, source == null ? null : source.getSourcePosition());
		}
	}
}
