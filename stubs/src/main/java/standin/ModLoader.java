// Stand-in for the NeoForge loader's client start: registers the game's content, makes the client and a fresh game
// event bus (NeoForge.EVENT_BUS), finds the mods by their neoforge.mods.toml, constructs each @Mod class with its own
// mod event bus, posts RegisterClientReloadListenersEvent, RegisterShadersEvent and EntityRenderersEvent.AddLayers,
// and runs the game's and the registered reload listeners over the resource packs.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModLoader {
	private static final String MOD = "Lnet/neoforged/fml/common/Mod;";

	private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
	}

	public final Minecraft minecraft;
	/** The constructed mods by mod id. */
	public final Map<String, Object> mods = new LinkedHashMap<>();
	public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
	public final List<ShaderInstance> shaders = new ArrayList<>();

	private ModLoader(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/**
	 * Starts the client in the given game directory with every mod on the class path, and reloads the resources:
	 * the class path's assets, then the given resource pack folders (later packs win).
	 */
	public static ModLoader start(Path gameDir, List<Path> packs) {
		FMLEnvironment.dist = Dist.CLIENT;
		MixinAgent.check();
		// The game registers its blocks, items and entity types before the mods are made and the resources reloaded.
		for (Class<?> content : List.of(Blocks.class, Items.class, EntityType.class)) {
			try {
				Class.forName(content.getName(), true, content.getClassLoader());
			} catch (ClassNotFoundException impossible) {
				throw new IllegalStateException(impossible);
			}
		}
		NeoForge.EVENT_BUS = BusBuilder.builder().build();
		ModLoader loader = new ModLoader(new Minecraft(gameDir.toFile()));
		Map<String, Class<?>> classes = new LinkedHashMap<>();
		List<ModContainer> containers = new ArrayList<>();
		for (ModFile file : ModFile.onClassPath()) {
			for (Map<String, String> mod : file.mods()) {
				String id = mod.get("modId");
				containers.add(new ModContainer(new ModInfo(id, new DefaultArtifactVersion(mod.get("version")))));
				classes.put(id, modClass(file.root(), id));
			}
		}
		ModList.of(containers);
		List<IEventBus> buses = new ArrayList<>();
		classes.forEach((id, type) -> {
			IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
			buses.add(bus);
			try {
				loader.mods.put(id, type.getConstructor(IEventBus.class).newInstance(bus));
			} catch (ReflectiveOperationException failure) {
				throw new IllegalStateException("Could not construct " + type.getName(), failure);
			}
		});

		PackResourceManager resources = new PackResourceManager(packs);
		List<Map.Entry<ShaderInstance, Consumer<ShaderInstance>>> shaders = new ArrayList<>();
		buses.forEach(bus -> bus.post(new RegisterClientReloadListenersEvent(loader.reloadListeners)));
		buses.forEach(bus -> bus.post(new RegisterShadersEvent(resources, shaders)));
		for (Map.Entry<ShaderInstance, Consumer<ShaderInstance>> shader : shaders) {
			loader.shaders.add(shader.getKey());
			shader.getValue().accept(shader.getKey());
		}
		buses.forEach(bus -> bus.post(new EntityRenderersEvent.AddLayers(loader.minecraft.getEntityRenderDispatcher().getSkinMap())));
		loader.reload(packs, resources);
		return loader;
	}

	/** Reloads the resources from the class path's assets and the given resource pack folders. */
	public void reload(List<Path> packs) {
		reload(packs, new PackResourceManager(packs));
	}

	private void reload(List<Path> packs, PackResourceManager resources) {
		Pack[] selected = new Pack[packs.size()];
		for (int i = 0; i < selected.length; i++) {
			String name = packs.get(i).getFileName().toString();
			selected[i] = new Pack("file/" + name, Component.literal(name), Component.literal(description(packs.get(i))));
		}
		PackRepository repository = new PackRepository(selected);
		repository.setSelected(Arrays.stream(selected).map(Pack::getId).toList());
		minecraft.setResourcePackRepository(repository);
		minecraft.setResourceManager(resources);
		// The game's own reload listeners (translations, item models) run before the mods'.
		Language.inject(ClientLanguage.loadFrom(resources, List.of("en_us"), false));
		minecraft.getItemRenderer().onResourceManagerReload(resources);
		for (PreparableReloadListener listener : reloadListeners) listener.reload(resources);
	}

	/** The pack.mcmeta description of a pack folder, or "" without one. */
	private static String description(Path pack) {
		Path meta = pack.resolve("pack.mcmeta");
		if (!Files.isRegularFile(meta)) return "";
		try (Reader reader = Files.newBufferedReader(meta)) {
			JsonElement description = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack").get("description");
			return description == null ? "" : description.getAsString();
		} catch (IOException | RuntimeException unreadable) {
			return "";
		}
	}

	/** The class in the mod's class path entry annotated @Mod(id), found by reading the class files. */
	private static Class<?> modClass(Path root, String id) {
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
				ClassNode node = new ClassNode();
				try (InputStream in = Files.newInputStream(file)) {
					new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				}
				for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations)
					if (annotation.desc.equals(MOD) && id.equals(annotation.values.get(1)))
						return Class.forName(node.name.replace('/', '.'));
			}
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		} catch (ClassNotFoundException failure) {
			throw new IllegalStateException(failure);
		}
		throw new IllegalStateException("No @Mod(\"" + id + "\") class in " + root);
	}
}
