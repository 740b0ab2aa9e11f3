package solletro.client.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The named looks and eye shapes of a face pack and of the player's own folder, and the
 * triggers that pick a look, layered over everything the mod ships with.
 *
 * <p>A folder holds {@code shapes/} with the grids and {@code looks/} with the layouts made
 * from them. The player's layer is read over the pack's: a name is looked up in the player's
 * layer first, then the pack's, then the mod's own.
 */
public final class FaceLibrary {

    /** What a trigger shows - a named look, and optionally a priority for it. */
    public record Trigger(String look, Integer priority) {}

    /** One layer of looks and shapes and their triggers - the pack's, or the player's. */
    public record Layer(Map<String, FaceExpression> looks, Map<String, FaceShape> shapes,
            Map<String, Trigger> triggers) {
        public static final Layer EMPTY = new Layer(Map.of(), Map.of(), Map.of());
    }

    /** The json key naming each part, mapped to the part's index. */
    private static final Map<String, Integer> PART_KEYS = partKeys();
    /**
     * Each layer is swapped whole and never changed in place, so a reader sees one complete layer
     * at a time.
     */
    private static volatile Layer pack = Layer.EMPTY;
    private static volatile Layer player = Layer.EMPTY;
    private static volatile List<FaceReactions.Reaction> reactions = FaceReactions.ALL;

    /** The player's own look name for a trigger id, or null where they set none. */
    private static volatile java.util.function.Function<String, String> playerTriggerLooks = id -> null;
    private static volatile Path playerDir;

    private FaceLibrary() {}

    private static Map<String, Integer> partKeys() {
        Map<String, Integer> keys = new LinkedHashMap<>();
        keys.put("lids", FaceExpression.LID);
        keys.put("lid_right", FaceExpression.WINK_RIGHT);
        keys.put("lid_left", FaceExpression.WINK_LEFT);
        keys.put("slant", FaceExpression.SLANT);
        keys.put("lower", FaceExpression.LOWER);
        keys.put("cheeks", FaceExpression.SMILE);
        keys.put("wide", FaceExpression.WIDE);
        keys.put("swing", FaceExpression.SWING);
        keys.put("tremble", FaceExpression.TREMBLE);
        keys.put("brow_right", FaceExpression.BROW_RIGHT);
        keys.put("brow_left", FaceExpression.BROW_LEFT);
        keys.put("tilt", FaceExpression.TILT);
        keys.put("blush", FaceExpression.BLUSH);
        keys.put("tears", FaceExpression.TEARS);
        keys.put("sweat", FaceExpression.SWEAT);
        keys.put("bags", FaceExpression.BAGS);
        keys.put("anger", FaceExpression.ANGER);
        keys.put("sparkle", FaceExpression.SPARKLE);
        keys.put("bob", FaceExpression.BOB);
        return Collections.unmodifiableMap(keys);
    }

    /** A pack keys things by {@code lowercase_with_underscores}. */
    public static String key(String name) {
        // Only spaces become underscores, after trimming and lowercasing: " Big Grin " is
        // "big_grin". Null is the empty key.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    // ── what things are ──────────────────────────────────────────────────────

    /** What a name means - the player's over the pack's over the mod's own. */
    public static FaceExpression look(String name) {
        String key = key(name);
        // The result is null when no layer and no built-in has the name.
        FaceExpression e = player.looks().get(key);
        if (e == null) e = pack.looks().get(key);
        return e != null ? e : FaceExpression.NAMED.get(key);
    }

    /** An eye - the player's over the pack's over the ones the mod draws for itself. */
    public static FaceShape shape(String name) {
        String key = key(name);
        FaceShape s = player.shapes().get(key);
        if (s == null) s = pack.shapes().get(key);
        return s != null ? s : builtin(key);
    }

    /** A built-in eye form by id, or null. */
    static FaceShape builtin(String key) {
        // A linear scan over the forms. Null when no id matches, which callers treat as an unknown
        // shape.
        for (FaceForm form : FaceForm.values()) if (form.id().equals(key)) return form;
        return null;
    }

    /**
     * What to draw for a shape - the player's or the pack's redrawing of a drawn built-in
     * form if there is one, else the shape itself.
     */
    public static FaceShape resolve(FaceShape shape) {
        // Only drawn built-in forms can be redrawn. Grid shapes and other forms come back
        // unchanged.
        if (shape instanceof FaceForm form && form.drawn()) {
            FaceShape redrawn = player.shapes().get(form.id());
            if (redrawn == null) redrawn = pack.shapes().get(form.id());
            return redrawn != null ? redrawn : shape;
        }
        return shape;
    }

    /** Every look name worth suggesting - the mod's own and whatever the pack and the player add. */
    public static List<String> lookNames() {
        // A linked set keeps the mod's names first and lists a name the pack or player overrides
        // only once.
        Set<String> names = new LinkedHashSet<>(FaceExpression.lookNames());
        names.addAll(pack.looks().keySet());
        names.addAll(player.looks().keySet());
        return List.copyOf(names);
    }

    /**
     * Built-in form ids first, then the pack's and the player's shapes, each name once.
     */
    public static List<String> shapeNames() {
        Set<String> names = new LinkedHashSet<>();
        for (FaceForm form : FaceForm.values()) names.add(form.id());
        names.addAll(pack.shapes().keySet());
        names.addAll(player.shapes().keySet());
        return List.copyOf(names);
    }

    public static List<FaceReactions.Reaction> reactions() { return reactions; }

    /** The built-in names, one per look, by the look itself. */
    private static final Map<FaceExpression, String> BUILT_IN_NAMES = builtInNames();

    private static Map<FaceExpression, String> builtInNames() {
        // Keyed by identity, so only the exact built-in instances find a name. A pack look with
        // equal values is never taken for a built-in.
        Map<FaceExpression, String> names = new java.util.IdentityHashMap<>();
        FaceExpression.LOOKS.forEach((name, look) -> names.put(look, name));
        return names;
    }

    /**
     * The player's or the pack's replacement for a built-in look - else the look itself.
     * So a triggered {@code blush} is a pack's blush where it has one, and the mod's otherwise.
     */
    public static FaceExpression replaced(FaceExpression e) {
        // The built-in name is used as the mod stores it, without going through key().
        String name = BUILT_IN_NAMES.get(e);
        if (name == null) return e;
        FaceExpression mine = player.looks().get(name);
        if (mine == null) mine = pack.looks().get(name);
        return mine != null ? mine : e;
    }

    /**
     * The look a trigger shows, or its own default where neither the player nor the pack
     * names one. The player's choice shows over the pack's when both name one.
     */
    public static FaceExpression lookFor(String id, FaceExpression own) {
        // The player's source is asked first. A pack trigger with a priority but no look leaves
        // the name null and falls back to the default.
        String name = playerTriggerLooks.apply(id);
        if (name == null) {
            Trigger trigger = pack.triggers().get(id);
            name = trigger == null ? null : trigger.look();
        }
        if (name == null) return own;

        FaceExpression picked = look(name);
        // A name that means nothing in any layer also falls back to the trigger's own default.
        return picked == null ? own : picked;
    }

    /** Sets where the player's trigger looks come from; null clears it. */
    public static void playerTriggerLooks(java.util.function.Function<String, String> source) {
        // Null becomes a source that names nothing, so lookFor never has to check for it.
        playerTriggerLooks = source == null ? id -> null : source;
    }

    /** Put a pack's layer down, and re-sort the reactions to match it. */
    public static void setPack(Layer layer) {
        // The reactions take their priorities from this layer, so they are rebuilt only after it
        // is set.
        pack = layer == null ? Layer.EMPTY : layer;
        rebuildReactions();
        // the player's layer is read over the pack's, so read it again
        if (playerDir != null) reloadPlayer(problem -> {});
    }

    public static Layer packLayer() { return pack; }

    /** Put the player's own layer down - called once their folder is read. */
    static void setPlayer(Layer layer) { player = layer == null ? Layer.EMPTY : layer; }

    /**
     * Only the pack's trigger priorities reorder reactions. The player's layer is built without
     * triggers.
     */
    private static void rebuildReactions() {
        List<FaceReactions.Reaction> list = new ArrayList<>();
        for (FaceReactions.Reaction reaction : FaceReactions.ALL) {
            Trigger trigger = pack.triggers().get(reaction.id());
            list.add(trigger == null || trigger.priority() == null ? reaction
                    : new FaceReactions.Reaction(reaction.id(), trigger.priority(), reaction.rule()));
        }
        // Highest priority first. The sort is stable, so equal priorities keep the order of
        // FaceReactions.ALL.
        list.sort(Comparator.comparingInt(FaceReactions.Reaction::priority).reversed());
        reactions = List.copyOf(list);
    }

    // ── reading a pack's files ───────────────────────────────────────────────

    /**
     * Read shape and look documents and triggers into a layer. A look may extend another
     * in the same documents; names not found there mean what they mean in {@code under},
     * then the mod's own.
     */
    public static Layer build(Map<String, JsonObject> shapeDocs, Map<String, JsonObject> lookDocs,
            Map<String, Trigger> triggers, Layer under, Consumer<String> problems) {
        Map<String, FaceShape> shapes = new LinkedHashMap<>();
        shapeDocs.forEach((shapeName, json) -> {
            String id = key(shapeName);
            // These two ids are refused even when the pack supplies a valid grid for them.
            if (id.equals(FaceForm.OPEN.id()) || id.equals(FaceForm.BLANK.id())) {
                // the painted eye and its blank white stay built in
                problems.accept("shape " + id + ": the painted eye and its blank white cannot be redrawn");
                return;
            }
            // A shape that fails is reported and left out. Looks naming it then fall through to
            // under, then the built-ins, or fail.
            try {
                shapes.put(id, parseShape(id, json));
            } catch (RuntimeException e) {
                problems.accept("shape " + id + ": " + e.getMessage());
            }
        });

        // Shapes in these documents win over under's, which win over the built-in forms.
        java.util.function.Function<String, FaceShape> shapeLookup = n -> {
            String k = key(n);
            FaceShape s = shapes.get(k);
            if (s == null) s = under.shapes().get(k);
            return s != null ? s : builtin(k);
        };

        Map<String, FaceExpression> looks = new LinkedHashMap<>();
        // Names whose look is being parsed right now, so an extends cycle ends instead of
        // recursing forever.
        Set<String> reading = new HashSet<>();
        for (String name : lookDocs.keySet()) {
            readLook(key(name), lookDocs, looks, reading, under, shapeLookup, problems);
        }

        // Map.copyOf throws on a null key or value, so every trigger entry must be non-null.
        return new Layer(Collections.unmodifiableMap(looks), Collections.unmodifiableMap(shapes),
                triggers == null ? Map.of() : Map.copyOf(triggers));
    }

    /**
     * Parses one look by key, reading any look it extends first, and memoizes successes in done.
     */
    private static FaceExpression readLook(String name, Map<String, JsonObject> docs,
            Map<String, FaceExpression> done, Set<String> reading, Layer under,
            java.util.function.Function<String, FaceShape> shapes, Consumer<String> problems) {
        // Failures are not stored here. A broken look is parsed again, and reported again, by
        // every look that extends it.
        if (done.containsKey(name)) return done.get(name);

        // Document names are matched after key(). When two normalize alike, the first in iteration
        // order is used.
        JsonObject json = docs.entrySet().stream()
                .filter(entry -> key(entry.getKey()).equals(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        // A cycle or a self-extend resolves to the earlier meaning. A look "blush" that extends
        // "blush" builds on under's or the mod's blush.
        if (json == null || !reading.add(name)) {
            // not among these documents, or already being read: use what the name already means
            FaceExpression e = under.looks().get(name);
            return e != null ? e : FaceExpression.NAMED.get(name);
        }

        try {
            FaceExpression look = parseLook(json,
                    n -> readLook(key(n), docs, done, reading, under, shapes, problems), shapes);
            done.put(name, look);
            return look;
        } catch (RuntimeException e) {
            problems.accept("look " + name + ": " + e.getMessage());
            // Null makes a look extending this one fail with "no look called".
            return null;
        } finally {
            // Cleared even on failure, so a later independent read of the name is not taken for a
            // cycle.
            reading.remove(name);
        }
    }

    /**
     * One look layout, starting from the look its {@code extends} names, else an empty look.
     * A part it omits keeps the value it started with.
     */
    public static FaceExpression parseLook(JsonObject json, java.util.function.Function<String, FaceExpression> base,
            java.util.function.Function<String, FaceShape> shapes) {
        FaceExpression e = FaceExpression.of();

        if (json.has("extends")) {
            // Without extends, the look starts from FaceExpression.of().
            String name = json.get("extends").getAsString();
            FaceExpression from = base.apply(name);
            if (from == null) throw new IllegalArgumentException("no look called " + name + " to extend");
            e = from;
        }

        // Each part present overrides the started value. Values are taken as given, not clamped.
        for (Map.Entry<String, Integer> part : PART_KEYS.entrySet()) {
            if (json.has(part.getKey())) {
                e = e.with(part.getValue(), json.get(part.getKey()).getAsFloat());
            }
        }

        if (json.has("pupils")) {
            // "pupils": [0.5, 0.25] stores x 0.5 and y -0.25.
            JsonArray pupils = json.getAsJsonArray("pupils");
            // a pupil's own y is up, a part's is down
            e = e.pupils(pupils.get(0).getAsFloat(), -pupils.get(1).getAsFloat());
        }

        // Either one number or a pair of two.
        if (json.has("brows")) {
            JsonElement brows = json.get("brows");
            e = brows.isJsonArray()
                    ? e.brows(brows.getAsJsonArray().get(0).getAsFloat(), brows.getAsJsonArray().get(1).getAsFloat())
                    : e.brows(brows.getAsFloat());
        }

        if (json.has("eyes")) {
            JsonElement eyes = json.get("eyes");
            // A single name sets both eyes. An array gives the first eye, then the second.
            String right = eyes.isJsonArray() ? eyes.getAsJsonArray().get(0).getAsString() : eyes.getAsString();
            String left = eyes.isJsonArray() ? eyes.getAsJsonArray().get(1).getAsString() : right;
            // An unknown shape name throws, so the whole look is rejected.
            e = e.forms(shapeOrFail(shapes, right), shapeOrFail(shapes, left));
        }

        // A negative blink pace becomes 0.
        if (json.has("blink")) e = e.blinks(Math.max(0, json.get("blink").getAsFloat()));

        return e;
    }

    private static FaceShape shapeOrFail(java.util.function.Function<String, FaceShape> shapes, String name) {
        FaceShape shape = shapes.apply(name);
        if (shape == null) throw new IllegalArgumentException("no eye shape called " + name);
        return shape;
    }

    /** A look as the layout a pack would write for it. */
    public static JsonObject writeLook(FaceExpression look) {
        JsonObject json = new JsonObject();
        // Both eyes OPEN writes no eyes key at all.
        if (look.form(0) != FaceForm.OPEN || look.form(1) != FaceForm.OPEN) {
            // Matching eyes are written as one name, which parseLook reads back for both.
            if (look.form(0) == look.form(1)) {
                json.addProperty("eyes", look.form(0).id());
            } else {
                JsonArray eyes = new JsonArray();
                eyes.add(look.form(0).id());
                eyes.add(look.form(1).id());
                json.add("eyes", eyes);
            }
        }
        for (Map.Entry<String, Integer> part : PART_KEYS.entrySet()) {
            float value = look.part(part.getValue());
            // Zero parts are left out, which matches parseLook keeping the starting value for a
            // missing key.
            if (value != 0) json.addProperty(part.getKey(), round(value));
        }
        // parts 5 and 6 are the pupil offsets
        float x = look.part(FaceExpression.LOOK_X), y = look.part(FaceExpression.LOOK_Y);
        if (x != 0 || y != 0) {
            JsonArray pupils = new JsonArray();
            pupils.add(round(x));
            // Negated back, undoing the flip in parseLook.
            pupils.add(round(-y));
            json.add("pupils", pupils);
        }
        // NaN means no pace is set, so the key is omitted.
        if (!Float.isNaN(look.blinkPace())) json.addProperty("blink", round(look.blinkPace()));
        return json;
    }

    private static float round(float value) {
        // Three decimals, so 0.12345 is written as 0.123.
        return Math.round(value * 1000) / 1000f;
    }

    // ── a pack's shapes ──────────────────────────────────────────────────────

    public static FaceGridShape parseShape(String id, JsonObject json) {
        // closed and on_white default to false, and mirror defaults to true.
        boolean closed = json.has("closed") && json.get("closed").getAsBoolean();
        boolean onWhite = json.has("on_white") && json.get("on_white").getAsBoolean();
        boolean mirror = !json.has("mirror") || json.get("mirror").getAsBoolean();

        int color = -1;
        // Absent or "line" gives -1. Otherwise it is hex with an optional '#', masked to 24 bits,
        // so "#1FF8800" gives 0xFF8800.
        if (json.has("color") && !"line".equalsIgnoreCase(json.get("color").getAsString())) {
            color = Integer.parseInt(json.get("color").getAsString().replace("#", ""), 16) & 0xFFFFFF;
        }

        // the colours '2' to '9' a grid may use, -1 where unset, trailing unset ones dropped
        List<Integer> colors = new ArrayList<>();
        // Digit '2' is index 0. When only "3" is set the list is [-1, rgb], and it is empty when
        // none is set.
        if (json.has("colors") && json.get("colors").isJsonObject()) {
            JsonObject colorDocs = json.getAsJsonObject("colors");
            for (int number = 2; number < 10; number++) {
                JsonElement value = colorDocs.get(String.valueOf(number));
                colors.add(value == null || !value.isJsonPrimitive() ? -1
                        : Integer.parseInt(value.getAsString().replace("#", ""), 16) & 0xFFFFFF);
            }
            while (!colors.isEmpty() && colors.get(colors.size() - 1) < 0) colors.remove(colors.size() - 1);
        }

        // A missing grids object throws, and build reports it as a problem with this shape.
        JsonObject gridDocs = json.getAsJsonObject("grids");
        if (gridDocs == null) throw new IllegalArgumentException("no grids");

        List<FaceGridShape.Grid> grids = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : gridDocs.entrySet()) {
            // Keys look like "5x3" (or "5X3"): 5 columns, 3 rows. A key without an x throws.
            String[] size = entry.getKey().toLowerCase(Locale.ROOT).split("x");
            int cols = Integer.parseInt(size[0].trim());
            int rows = Integer.parseInt(size[1].trim());
            JsonArray lines = entry.getValue().getAsJsonArray();
            // Both sides must be 1..16, and there must be exactly one line per row.
            if (cols < 1 || rows < 1 || cols > 16 || rows > 16 || lines.size() != rows) {
                throw new IllegalArgumentException("grid " + entry.getKey() + " has " + lines.size() + " rows");
            }

            // Row-major: cell (c, r) is stored at r * cols + c.
            byte[] tones = new byte[cols * rows];
            for (int r = 0; r < rows; r++) {
                String line = lines.get(r).getAsString();
                if (line.length() != cols) {
                    throw new IllegalArgumentException("grid " + entry.getKey() + " row " + (r + 1)
                            + " is " + line.length() + " wide");
                }
                for (int c = 0; c < cols; c++) {
                    char ch = line.charAt(c);
                    int more = ch - '2';
                    // "#Xx1oO*" mark tone 1, and a digit 2..9 keeps its tone only if that colour
                    // is set. With colours [-1, 0x00FF00], '3' is 3 and '2', like '.', is 0.
                    tones[r * cols + c] = (byte) ("#Xx1oO*".indexOf(ch) >= 0 ? 1
                            : more >= 0 && more < colors.size() && colors.get(more) >= 0 ? more + 2 : 0);
                }
            }
            // One shape may carry several grids of different sizes.
            grids.add(new FaceGridShape.Grid(cols, rows, tones));
        }

        return new FaceGridShape(id, closed, color, colors, onWhite, mirror, grids);
    }

    /** A shape as the document a pack would write for it. */
    public static JsonObject writeShape(FaceGridShape shape) {
        JsonObject json = new JsonObject();
        json.addProperty("closed", shape.closed());
        // A colour of -1 is written as "line", any other as uppercase "#RRGGBB".
        json.addProperty("color", shape.color() < 0 ? "line" : String.format("#%06X", shape.color()));
        if (shape.colors().stream().anyMatch(rgb -> rgb >= 0)) {
            JsonObject colors = new JsonObject();
            // '2' is entry zero; unset entries are left out
            for (int i = 0; i < shape.colors().size(); i++) {
                if (shape.colors().get(i) >= 0) {
                    colors.addProperty(String.valueOf(2 + i), String.format("#%06X", shape.colors().get(i)));
                }
            }
            json.add("colors", colors);
        }
        json.addProperty("on_white", shape.onWhite());
        json.addProperty("mirror", shape.mirror());

        JsonObject grids = new JsonObject();
        for (FaceGridShape.Grid grid : shape.grids()) {
            JsonArray lines = new JsonArray();
            for (int r = 0; r < grid.rows(); r++) {
                StringBuilder line = new StringBuilder();
                for (int c = 0; c < grid.cols(); c++) {
                    int tone = grid.tone(c, r);
                    // 0 is '.', 1 is '#', and 2..9 are their digits, all of which parseShape reads
                    // back to the same tones.
                    line.append(tone == 0 ? '.' : tone == 1 ? '#' : (char) ('0' + tone));
                }
                lines.add(line.toString());
            }
            // The key is written in the same "colsxrows" form parseShape splits.
            grids.add(grid.cols() + "x" + grid.rows(), lines);
        }
        json.add("grids", grids);
        return json;
    }

    // ── triggers ─────────────────────────────────────────────────────────────

    /** {@code { "reaction": { "look": "whoa", "priority": 95 }, "attack": "raging" }}. */
    public static Map<String, Trigger> parseTriggers(JsonObject json) {
        Map<String, Trigger> triggers = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            // A string names only a look. An object may give look, priority or both, and any other
            // value is skipped.
            if (value.isJsonPrimitive()) {
                triggers.put(entry.getKey(), new Trigger(value.getAsString(), null));
            } else if (value.isJsonObject()) {
                JsonObject o = value.getAsJsonObject();
                triggers.put(entry.getKey(), new Trigger(
                        o.has("look") ? o.get("look").getAsString() : null,
                        o.has("priority") ? o.get("priority").getAsInt() : null));
            }
        }
        return triggers;
    }

    // ── the player's own drawings ────────────────────────────────────────────

    /**
     * Read a player's folder into {@link #player} and keep the folder, so a new pack can
     * have the player's layer read again over it.
     */
    public static void loadPlayer(Path dir, Consumer<String> problems) {
        // The folder is kept before reading so that setPack can rebuild this layer over a later
        // pack.
        playerDir = dir;
        reloadPlayer(problems);
    }

    private static void reloadPlayer(Consumer<String> problems) {
        // Copied once so the whole rebuild uses one folder.
        Path dir = playerDir;
        if (dir == null) return;
        // Built over the current pack and with no triggers, so player triggers come only through
        // playerTriggerLooks.
        setPlayer(build(readDir(dir.resolve("shapes"), problems), readDir(dir.resolve("looks"), problems),
                Map.of(), pack, problems));
    }

    /**
     * Missing folders give an empty map without a problem report.
     */
    private static Map<String, JsonObject> readDir(Path dir, Consumer<String> problems) {
        Map<String, JsonObject> docs = new LinkedHashMap<>();
        if (!Files.isDirectory(dir)) return docs;

        try (Stream<Path> files = Files.list(dir)) {
            // Sorted so the read order is the same on every run. When two files normalize to one
            // key, the later one's document replaces the earlier.
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = file.getFileName().toString();
                // The extension check is case-sensitive.
                if (!name.endsWith(".json")) continue;
                try {
                    // "Big Grin.json" is stored as "big_grin".
                    docs.put(key(name.substring(0, name.length() - 5)),
                            JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (IOException | RuntimeException e) {
                    problems.accept(file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            problems.accept(dir + ": " + e.getMessage());
        }
        return docs;
    }
}
