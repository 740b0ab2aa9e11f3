package solletro.client.face;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads face data from resource packs: eye shapes, looks and the trigger file, and
 *  hands the result to {@link FaceLibrary}. */
public final class FacePackLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(FacePackLoader.class);
    private static final String NAMESPACE = "punchy_moves";

    private FacePackLoader() {}

    /** Rebuild the expression library from the current resource stack. */
    public static void reload(ResourceManager resources) {
        // Both maps are keyed by FaceLibrary.key of the file name; when two files give the same
        // key, the later one in sorted id order replaces the earlier.
        Map<String, JsonObject> shapes = read(resources, "faces/shapes/");
        Map<String, JsonObject> looks = read(resources, "faces/looks/");

        // Every pack's trigger file is read in stack order; later entries overwrite earlier ones.
        Map<String, FaceLibrary.Trigger> triggers = new LinkedHashMap<>();
        ResourceLocation triggersId = ResourceLocation.fromNamespaceAndPath(NAMESPACE, "faces/triggers.json");
        // getResourceStack lists the file from every pack, lowest priority first, so putAll lets
        // higher packs win per trigger.
        for (Resource resource : resources.getResourceStack(triggersId)) {
            try (Reader reader = resource.openAsReader()) {
                triggers.putAll(FaceLibrary.parseTriggers(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception e) {
                warn(triggersId + " in " + resource.sourcePackId() + ": " + e.getMessage());
            }
        }

        FaceLibrary.setPack(FaceLibrary.build(shapes, looks, triggers, FaceLibrary.Layer.EMPTY,
                FacePackLoader::warn));
        FaceLibrary.Layer layer = FaceLibrary.packLayer();
        // Logs only when the packs supplied something, so a plain setup stays quiet.
        if (!layer.looks().isEmpty() || !layer.shapes().isEmpty() || !layer.triggers().isEmpty()) {
            LOGGER.info("Faces from resource packs: {} looks, {} eye shapes, {} reaction changes",
                    layer.looks().size(), layer.shapes().size(), layer.triggers().size());
        }
    }

    private static Map<String, JsonObject> read(ResourceManager resources, String folder) {
        Map<String, JsonObject> docs = new LinkedHashMap<>();
        // listResources takes the folder without its trailing slash ("faces/shapes/" becomes
        // "faces/shapes"); the filter keeps only this namespace and .json files.
        Map<ResourceLocation, Resource> files = resources.listResources(folder.substring(0, folder.length() - 1),
                id -> id.getNamespace().equals(NAMESPACE)
                        && id.getPath().startsWith(folder) && id.getPath().endsWith(".json"));
        // Sorted by id so the load order is stable.
        List<ResourceLocation> ids = files.keySet().stream()
                .sorted((a, b) -> a.toString().compareTo(b.toString())).toList();
        for (ResourceLocation id : ids) {
            String path = id.getPath();
            // Example: path "faces/looks/happy.json" with folder "faces/looks/" gives name
            // "happy".
            String name = path.substring(folder.length(), path.length() - ".json".length());
            // Only files directly in the folder count; subfolders are skipped.
            if (name.contains("/")) continue;
            try (Reader reader = files.get(id).openAsReader()) {
                docs.put(FaceLibrary.key(name), JsonParser.parseReader(reader).getAsJsonObject());
            } catch (Exception e) {
                warn(id + ": " + e.getMessage());
            }
        }
        return docs;
    }

    /** Report a face file that could not be loaded. */
    public static void warn(String problem) {
        FaceLog.warn(problem);
    }
}
