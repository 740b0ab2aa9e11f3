// Stand-in for Minecraft 1.21.1's Util: the platform's link opener. Opening only records the link, for callers to read back.
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Util {
	private static final OS PLATFORM = new OS();

	private Util() {
	}

	public static OS getPlatform() {
		return PLATFORM;
	}

	public static final class OS {
		public final List<URI> opened = new ArrayList<>();

		public void openUri(URI uri) {
			opened.add(uri);
		}
	}
}
