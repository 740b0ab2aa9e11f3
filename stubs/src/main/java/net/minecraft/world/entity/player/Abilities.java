// Stand-in for Minecraft 1.21.1's Abilities: a player's flying and creative abilities.
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean flying;
	public boolean mayfly;
	public boolean instabuild;
}
