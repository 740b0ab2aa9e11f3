// Stand-in for Minecraft 1.21.1's ResourceManager: the resources of the loaded packs, by id and by folder.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
	/** Every pack's file with this id, bottom pack first. */
	List<Resource> getResourceStack(ResourceLocation id);

	/** The top-most file of each id under the folder whose id passes the filter. */
	Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);
}
