// Stand-in for Minecraft 1.21.1's ResourceProvider: looks up one resource by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
	/** The top-most pack's file with this id. */
	Optional<Resource> getResource(ResourceLocation id);
}
