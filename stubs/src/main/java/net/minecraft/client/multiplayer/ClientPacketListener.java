// Stand-in for Minecraft 1.21.1's ClientPacketListener: handles the packets the host sends as the server would.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Entity events (a shield blocking or breaking...) only play sounds and particles, which the stand-in has not. */
    public void handleEntityEvent(ClientboundEntityEventPacket packet) {
    }

    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
        Entity entity = minecraft.level.getEntity(packet.entityId());
        if (entity instanceof LivingEntity living) living.handleDamageEvent(packet.getSource(minecraft.level));
    }
}
