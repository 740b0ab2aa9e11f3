// Stand-in for NeoForge's net.neoforged.fml.ModList: the loaded mods, filled by the stand-in loader.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

public final class ModList {
	private static ModList instance = new ModList(List.of());
	private final List<ModContainer> mods;

	private ModList(List<ModContainer> mods) {
		this.mods = List.copyOf(mods);
	}

	/** Makes the given mods the loaded ones. */
	public static ModList of(List<ModContainer> mods) {
		return instance = new ModList(mods);
	}

	public static ModList get() {
		return instance;
	}

	public Optional<? extends ModContainer> getModContainerById(String modId) {
		return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
	}
}
