// Stand-in for NeoForge's ClientPlayerNetworkEvent: LoggingOut is posted on the game bus when the client leaves its
// world, before the level and the player are dropped.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
	public static class LoggingOut extends ClientPlayerNetworkEvent {
	}
}
