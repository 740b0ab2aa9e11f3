package solletro.client.face;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Live preview for a face studio: the studio's faces are layered over the pack's faces until
 * cleared again.
 */
public final class StudioFaces {

    /**
     * packFaces is the layer shown before the studio took over, and shownFaces is the merged layer
     * installed. Both are null when no studio faces are showing.
     */
    private static FaceLibrary.Layer packFaces;
    private static FaceLibrary.Layer shownFaces;

    private StudioFaces() {}

    /**
     * Show (or re-show) the studio's open faces, merged over the base faces. Both arguments are
     * JSON objects of face name -> json object document.
     *
     * @return null, or the parse error, or every problem found, joined by "; ".
     */
    public static synchronized String show(String shapesJson, String looksJson) {
        Map<String, JsonObject> shapes;
        Map<String, JsonObject> looks;
        try {
            shapes = documents(shapesJson);
            looks = documents(looksJson);
        } catch (RuntimeException e) {
            // On a parse error nothing is installed. A missing message comes back as "null".
            return String.valueOf(e.getMessage());
        }

        FaceLibrary.Layer current = FaceLibrary.packLayer();
        // while studio faces are showing, build over the layer they replaced rather than over themselves
        FaceLibrary.Layer under = current == shownFaces && packFaces != null ? packFaces : current;

        StringBuilder problems = new StringBuilder();
        FaceLibrary.Layer studio = FaceLibrary.build(shapes, looks, Map.of(), under, problem -> {
            FaceLog.warn(problem);
            problems.append(problems.isEmpty() ? "" : "; ").append(problem);
        });

        Map<String, FaceExpression> allLooks = new LinkedHashMap<>(under.looks());
        // Studio entries replace pack entries of the same name. Triggers always come from the
        // layer underneath.
        allLooks.putAll(studio.looks());
        Map<String, FaceShape> allShapes = new LinkedHashMap<>(under.shapes());
        allShapes.putAll(studio.shapes());

        packFaces = under;
        // Map.copyOf gives unmodifiable maps and does not keep insertion order.
        shownFaces = new FaceLibrary.Layer(Map.copyOf(allLooks), Map.copyOf(allShapes), under.triggers());
        FaceLibrary.setPack(shownFaces);
        return problems.isEmpty() ? null : problems.toString();
    }

    private static Map<String, JsonObject> documents(String json) {
        Map<String, JsonObject> docs = new LinkedHashMap<>();
        if (json == null || json.isBlank())
            return docs;
        // Entries that are not objects are skipped. A top-level value that is not an object
        // throws, and show reports the error. Names sharing a key keep the later document.
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet())
            if (entry.getValue().isJsonObject())
                docs.put(FaceLibrary.key(entry.getKey()), entry.getValue().getAsJsonObject());
        return docs;
    }

    /** Tear down the studio's faces, restoring what was showing before - unless the pack
     * layer was replaced in the meantime. */
    public static synchronized void clear() {
        // The layer is restored only if it is still the studio's own. The saved state is forgotten
        // either way.
        if (shownFaces != null && FaceLibrary.packLayer() == shownFaces)
            FaceLibrary.setPack(packFaces);
        shownFaces = null;
        packFaces = null;
    }
}
