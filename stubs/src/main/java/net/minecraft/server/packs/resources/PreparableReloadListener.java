// Stand-in for Minecraft 1.21.1's PreparableReloadListener: something reloaded when the resource packs change.
// The stand-in reloads in one step on the calling thread.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
	void reload(ResourceManager resourceManager);
}
