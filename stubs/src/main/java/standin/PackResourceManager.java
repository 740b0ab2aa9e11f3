// Stand-in for Minecraft's client resource manager as NeoForge fills it: the assets/ of every class path entry (the
// game's and the mods' resources), then the given resource pack folders, later packs winning.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Lookups try assets/<namespace>/<path> under each pack root in list order, class path roots
 * before the given folders, so getResource returns the last match and listResources lets a later
 * pack's file replace an earlier one's for the same id, with results sorted by the id's string
 * form.
 */
public final class PackResourceManager implements ResourceManager {
	private record Pack(String id, Path root) {
	}

	/** Lowest priority first. */
	private final List<Pack> packs = new ArrayList<>();

	public PackResourceManager(List<Path> folders) {
		try {
			for (URL url : Collections.list(PackResourceManager.class.getClassLoader().getResources("assets"))) {
				String entry = url.toString();
				packs.add(new Pack(entry.substring(0, entry.length() - "assets".length()), ModFile.root(url, "assets")));
			}
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
		for (Path folder : folders) packs.add(new Pack("file/" + folder.getFileName(), folder));
	}

	@Override
	public Optional<Resource> getResource(ResourceLocation id) {
		List<Resource> stack = getResourceStack(id);
		return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
	}

	@Override
	public List<Resource> getResourceStack(ResourceLocation id) {
		List<Resource> stack = new ArrayList<>();
		for (Pack pack : packs) {
			Path file = pack.root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
			if (Files.isRegularFile(file)) stack.add(resource(pack, file));
		}
		return stack;
	}

	@Override
	public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
		Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
		for (Pack pack : packs) {
			Path assets = pack.root().resolve("assets");
			if (!Files.isDirectory(assets)) continue;
			try (Stream<Path> namespaces = Files.list(assets)) {
				for (Path namespace : namespaces.toList()) {
					Path folder = namespace.resolve(path);
					if (!Files.isDirectory(folder)) continue;
					try (Stream<Path> files = Files.walk(folder)) {
						for (Path file : files.filter(Files::isRegularFile).toList()) {
							ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString(),
									path + "/" + folder.relativize(file).toString().replace('\\', '/'));
							if (filter.test(id)) found.put(id, resource(pack, file));
						}
					}
				}
			} catch (IOException failure) {
				throw new UncheckedIOException(failure);
			}
		}
		return found;
	}

	private static Resource resource(Pack pack, Path file) {
		return new Resource(pack.id(), () -> Files.newInputStream(file));
	}
}
