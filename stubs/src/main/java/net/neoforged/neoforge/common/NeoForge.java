// Stand-in for NeoForge's NeoForge: the game event bus (client ticks, screen input, leaving a world), on which mods
// register their game listeners. The stand-in loader gives each start a fresh bus, as a new game would have.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
	public static IEventBus EVENT_BUS = BusBuilder.builder().build();

	private NeoForge() {
	}
}
