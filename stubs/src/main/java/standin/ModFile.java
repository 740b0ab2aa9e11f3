// Stand-in for the NeoForge loader's mod file discovery: each META-INF/neoforge.mods.toml on the class path, read for
// its mods (modId, version) and its mixin configs. Reads the plain TOML the mods ship: tables, key = "value" lines.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One mod file: the class path root it lies in, its [[mods]] entries and its [[mixins]] configs. */
public record ModFile(Path root, List<Map<String, String>> mods, List<String> mixinConfigs) {
	static final String TOML = "META-INF/neoforge.mods.toml";

	public static List<ModFile> onClassPath() {
		try {
			List<ModFile> files = new ArrayList<>();
			for (URL url : Collections.list(ModFile.class.getClassLoader().getResources(TOML))) {
				try (InputStream in = url.openStream()) {
					files.add(read(root(url, TOML), new String(in.readAllBytes(), StandardCharsets.UTF_8)));
				}
			}
			return files;
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
	}

	/** The class path entry (folder, or root of a jar) that holds the given resource. */
	static Path root(URL url, String resource) throws IOException {
		try {
			URI uri = url.toURI();
			if (uri.getScheme().equals("jar")) {
				String jar = uri.getRawSchemeSpecificPart();
				return FileSystems.newFileSystem(Path.of(URI.create(jar.substring(0, jar.indexOf("!/"))))).getPath("/");
			}
			Path path = Path.of(uri);
			for (int i = resource.split("/").length; i > 0; i--) path = path.getParent();
			return path;
		} catch (URISyntaxException failure) {
			throw new IOException(failure);
		}
	}

	static ModFile read(Path root, String toml) {
		Map<String, List<Map<String, String>>> tables = new HashMap<>();
		Map<String, String> table = new HashMap<>();
		boolean inString = false;
		for (String line : toml.split("\n")) {
			line = line.strip();
			if (inString) {
				inString = !(line.contains("'''") || line.contains("\"\"\""));
			} else if (line.startsWith("[[")) {
				table = new HashMap<>();
				tables.computeIfAbsent(line.substring(2, line.indexOf("]]")).strip(), name -> new ArrayList<>()).add(table);
			} else if (line.startsWith("[")) {
				table = new HashMap<>();
			} else if (line.contains("=") && !line.startsWith("#")) {
				String key = line.substring(0, line.indexOf('=')).strip();
				String value = line.substring(line.indexOf('=') + 1).strip();
				if (value.startsWith("'''") || value.startsWith("\"\"\"")) {
					inString = value.length() < 6 || !value.endsWith(value.substring(0, 3));
				} else if (value.startsWith("\"") || value.startsWith("'")) {
					table.put(key, value.substring(1, value.indexOf(value.charAt(0), 1)));
				}
			}
		}
		List<String> mixins = new ArrayList<>();
		for (Map<String, String> mixin : tables.getOrDefault("mixins", List.of())) mixins.add(mixin.get("config"));
		return new ModFile(root, tables.getOrDefault("mods", List.of()), mixins);
	}
}
