// Stand-in for Minecraft 1.21.1's ResourceManagerReloadListener: a reload listener that just reads the resources.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
	void onResourceManagerReload(ResourceManager resourceManager);

	@Override
	default void reload(ResourceManager resourceManager) {
		onResourceManagerReload(resourceManager);
	}
}
