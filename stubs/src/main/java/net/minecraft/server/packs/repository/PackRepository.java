// Stand-in for Minecraft 1.21.1's PackRepository: the available resource packs and which are selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
	private final List<Pack> available;
	private final List<Pack> selected = new ArrayList<>();

	public PackRepository(Pack... available) {
		this.available = List.of(available);
	}

	public void setSelected(Collection<String> ids) {
		selected.clear();
		for (String id : ids) {
			for (Pack pack : available) {
				if (pack.getId().equals(id)) selected.add(pack);
			}
		}
	}

	public Collection<Pack> getSelectedPacks() {
		return List.copyOf(selected);
	}
}
