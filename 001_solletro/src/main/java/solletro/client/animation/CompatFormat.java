/*
 * Translates a pack written in format version 2 into the older descriptor tree that the rest of
 * the animation runtime reads, and passes packs without a format_version through untouched.
 * normalize checks the top level, then hands defaults, empty_hand, item_groups and items to item
 * and animations, which call emit once per action binding. emit may call itself to add companion
 * descriptors for variants, one-handed forms and climbing directions. Each check throws an
 * IllegalArgumentException naming the JSON path of the bad value, so the first error aborts the
 * whole conversion. A final pass over the result renames leftover clip keys to name.
 */
package solletro.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Converts the new compact notation into the runtime's stable descriptors. */
final class CompatFormat {
    /**
     * Action names that become sequence phases inside an item with a sequence: their type gets a
     * sequence_ prefix and they inherit sequence.defaults.
     */
    private static final Set<String> PHASES = Set.of("equip", "idle", "charge", "hold",
            "release", "slam", "attack", "use", "cast", "fishing", "reel");
    /**
     * Accepted values of sequence.behavior; any other string is rejected before the item_sequence
     * descriptor is built.
     */
    private static final Set<String> BEHAVIORS = Set.of("mace", "bow", "trident", "flint",
            "shears", "fishing", "bucket", "throwable");
    /**
     * Per-phase tuning keys: the only keys allowed in sequence.defaults, and part of the whitelist
     * for a phase action's own fields.
     */
    private static final Set<String> PHASE_SETTINGS = Set.of("transition_seconds",
            "locomotion_retain", "retrigger_progress", "moving_legs_influence", "legs_locomotion_retain",
            "base_pose_retain", "over_idle");

    private CompatFormat() {
    }

    /**
     * Returns the source object itself when format_version is absent, so legacy packs are not
     * copied; otherwise builds a new object. Example: items {"x": {"animations": {"idle": "a"}}}
     * yields itemSpecific {"x": {"customAnimation": [{"type": "idle", "name": "a"}]}} and an empty
     * item object.
     */
    static JsonObject normalize(JsonObject source) {
        // A legacy pack is recognised by the missing version, but it must not carry any version-2
        // section, so a forgotten version line fails instead of being passed through as a legacy
        // pack.
        if (!source.has("format_version")) {
            for (String key : new String[]{"defaults", "item_groups", "items", "empty_hand",
                    "cameras", "emotes"}) {
                if (source.has(key)) {
                    throw error(key, "o formato novo precisa de format_version: 2");
                }
            }
            return source;
        }
        // getAsString turns a numeric 2 into "2", so both 2 and "2" pass; arrays, objects, null
        // and values such as 2.0 are rejected.
        if (!source.get("format_version").isJsonPrimitive()
                || !source.get("format_version").getAsString().equals("2")) {
            throw error("format_version", "versão suportada: 2 (ou omita para packs antigos)");
        }
        keys(source, Set.of("$schema", "format_version", "defaults", "item_groups", "items", "empty_hand",
                "variables", "cameras", "emotes"), "compat");

        JsonObject result = new JsonObject();
        if (source.has("variables")) {
            result.add("variables", source.get("variables").deepCopy());
        }
        // A missing defaults section behaves like an empty one, so the key checks below still run
        // and no default animations come from it.
        JsonObject defaults = objectOrEmpty(source, "defaults", "defaults");
        keys(defaults, Set.of("animations", "static_when_using", "better_combat"), "defaults");
        copyBetterCombat(defaults, result, "defaults.better_combat");
        if (defaults.has("static_when_using")) {
            result.add("static_when_using", defaults.get("static_when_using"));
        }
        // Top-level animations are neither sequenced nor phases, so they get no phase settings;
        // camera and emote entries are appended after them in the same list.
        JsonArray entries = animations(defaults.get("animations"), new JsonObject(), false, "defaults.animations");
        JsonObject cameras = objectOrEmpty(source, "cameras", "cameras");
        keys(cameras, Set.of("proximity", "aiming"), "cameras");
        // Each camera key becomes one entry whose type is chosen by the key: aiming maps to
        // bow_and_crossbow_camera_fix and proximity to proximity_camera, and the copy keeps every
        // other field of the camera object.
        for (Map.Entry<String, JsonElement> camera : cameras.entrySet()) {
            JsonObject entry = object(camera.getValue(), "cameras." + camera.getKey()).deepCopy();
            entry.addProperty("type", camera.getKey().equals("aiming")
                    ? "bow_and_crossbow_camera_fix" : "proximity_camera");
            entries.add(entry);
        }
        if (source.has("emotes")) {
            JsonObject entry = object(source.get("emotes"), "emotes").deepCopy();
            entry.addProperty("type", "emotes");
            entries.add(entry);
        }
        result.add("default_animations", entries);
        // empty_hand goes through the item path with sequences disallowed and is stored under
        // emptyHand.
        if (source.has("empty_hand")) {
            result.add("emptyHand", item(source.get("empty_hand"), "empty_hand", false));
        }

        // Both sections are always written, as empty objects when absent: items goes to
        // itemSpecific and item_groups to item, each entry converted by item with sequences
        // allowed.
        for (String group : new String[]{"item_groups", "items"}) {
            JsonObject output = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : objectOrEmpty(source, group, group).entrySet()) {
                output.add(entry.getKey(), item(entry.getValue(), group + "." + entry.getKey(), true));
            }
            result.add(group.equals("items") ? "itemSpecific" : "item", output);
        }
        // Runs last, after emit has renamed the clips it handles, to catch clip keys in copied
        // sections such as cameras, emotes, variables and greeting variant lists.
        legacyClipNames(result);
        return result;
    }

    /**
     * Walks arrays and objects depth-first, renaming clip to name in every object it reaches;
     * primitives are left alone.
     */
    private static void legacyClipNames(JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) {
                legacyClipNames(child);
            }
            return;
        }
        if (!value.isJsonObject()) {
            return;
        }
        JsonObject object = value.getAsJsonObject();
        if (object.has("clip")) {
            object.add("name", object.remove("clip"));
        }
        // better_combat subtrees are skipped, so their clip keys stay as BetterCombatAnimations
        // validated them.
        for (Map.Entry<String, JsonElement> child : object.entrySet()) {
            if (!child.getKey().equals("better_combat")) {
                legacyClipNames(child.getValue());
            }
        }
    }

    /**
     * Converts one item, item group or empty-hand entry into an object with optional
     * better_combat, static_when_using and camera plus a customAnimation list. When a sequence is
     * present, the list starts with one item_sequence descriptor, followed by the converted
     * animations.
     */
    private static JsonObject item(JsonElement value, String path, boolean allowSequence) {
        JsonObject source = object(value, path);
        keys(source, Set.of("static_when_using", "camera", "sequence", "animations", "better_combat"), path);
        JsonObject result = new JsonObject();
        copyBetterCombat(source, result, path + ".better_combat");
        for (String key : new String[]{"static_when_using", "camera"}) {
            if (source.has(key)) {
                result.add(key, source.get(key).deepCopy());
            }
        }

        // Read before the allowSequence check so a non-object sequence reports its own path; when
        // absent, the empty object lets the key checks below pass.
        JsonObject sequence = objectOrEmpty(source, "sequence", path + ".sequence");
        boolean sequenced = source.has("sequence");
        if (sequenced && !allowSequence) {
            throw error(path, "sequence só pode ser usado em itens");
        }
        keys(sequence, Set.of("behavior", "defaults", "charge_ticks", "minimum_charge_ticks", "charge_height",
                "smash_distance", "legs_locomotion_retain"), path + ".sequence");
        JsonObject settings = objectOrEmpty(sequence, "defaults", path + ".sequence.defaults");
        keys(settings, PHASE_SETTINGS, path + ".sequence.defaults");
        JsonArray entries = new JsonArray();
        if (sequenced) {
            String behavior = string(sequence.get("behavior"), path + ".sequence.behavior");
            if (!BEHAVIORS.contains(behavior)) {
                throw error(path + ".sequence.behavior", "comportamento desconhecido: " + behavior);
            }
            // Fields written directly in sequence override the same keys from sequence.defaults;
            // the nested defaults object itself is then dropped from the descriptor.
            JsonObject config = merge(settings, sequence);
            config.remove("defaults");
            // Called only for its exceptions: the parsed result is not kept and the raw JSON stays
            // in config.
            if (settings.has("base_pose_retain")) {
                BasePoseRetention.parse(settings.get("base_pose_retain"),
                        path + ".sequence.defaults.base_pose_retain");
            }
            config.addProperty("type", "item_sequence");
            entries.add(config);
        }
        // Phases receive settings, so each phase descriptor carries the sequence defaults unless
        // it overrides them.
        entries.addAll(animations(source.get("animations"), settings, sequenced, path + ".animations"));
        result.add("customAnimation", entries);
        return result;
    }

    /**
     * Turns an object mapping action names to bindings into descriptors; a null value means no
     * animations and yields an empty array.
     */
    private static JsonArray animations(JsonElement value, JsonObject settings, boolean sequenced, String path) {
        JsonArray output = new JsonArray();
        if (value == null) {
            return output;
        }
        for (Map.Entry<String, JsonElement> binding : object(value, path).entrySet()) {
            String name = binding.getKey();
            // Both camel-case spellings are aliases, normalised before the name checks run.
            if (name.equals("useItem") || name.equals("useitem")) {
                name = "use_item";
            }
            String location = path + "." + name;
            // Names must be lower snake case starting with a letter; the sequence_ prefix and
            // item_sequence are reserved for descriptors this class generates.
            if (!name.matches("[a-z][a-z0-9_]*") || name.startsWith("sequence_") || name.equals("item_sequence")) {
                throw error(location, "use o nome da ação, sem sequence_ ou type");
            }
            // In a sequence, numbered attack variants and one-handed forms are generated by emit
            // from the variants and one_handed fields, so declaring them as separate actions is
            // refused.
            if (sequenced && (name.matches("attack_\\d+.*") || name.endsWith("_one_handed"))) {
                throw error(location, "mantenha variants e one_handed dentro da ação");
            }
            boolean phase = sequenced && PHASES.contains(name);
            String type = phase ? "sequence_" + name : name;
            // Arrays are accepted only for the three rule lists; each rule becomes its own
            // descriptor with the same type and no defaults.
            if (binding.getValue().isJsonArray()) {
                if (!Set.of("biome", "passenger_state", "sitting_state").contains(name)) {
                    throw error(location, "use um objeto com variants para variações");
                }
                for (JsonElement rule : binding.getValue().getAsJsonArray()) {
                    emit(output, type, rule, new JsonObject(), false, location);
                }
            } else {
                emit(output, type, binding.getValue(), phase ? settings : new JsonObject(), phase, location);
            }
        }
        return output;
    }

    /**
     * Validates one action and appends its descriptor to output, with type set and clip renamed to
     * name. Companion descriptors from variants, one_handed and climbing up and down are emitted
     * through recursion first, so they sit before the parent entry in output. defaults go under
     * the action's own fields, and phase selects the stricter sequence rules.
     */
    private static void emit(JsonArray output, String type, JsonElement value,
                             JsonObject defaults, boolean phase, String path) {
        // A bare string is shorthand for an object holding just clip.
        JsonObject action = descriptor(value, path);
        if (type.equals("turn_in_place")) {
            // left_overlay and right_overlay are aliases; an explicit _add key wins when both are
            // given, and the aliases are removed before the key whitelist runs.
            if (action.has("left_overlay") && !action.has("left_add")) {
                action.add("left_add", action.get("left_overlay"));
            }
            if (action.has("right_overlay") && !action.has("right_add")) {
                action.add("right_add", action.get("right_overlay"));
            }
            action.remove("left_overlay");
            action.remove("right_overlay");
            keys(action, Set.of("enabled", "mode", "clip", "reference_degrees", "double_turn_degrees",
                    "minimum_turn_degrees", "turn_delay_seconds", "look_idle_seconds",
                    "fade_out_seconds", "left", "right", "left_add", "right_add"), path);
            if (action.has("mode") && (!action.get("mode").isJsonPrimitive()
                    || !action.getAsJsonPrimitive("mode").isString()
                    || !Set.of("scaled", "steps", "camera", "dynamic", "procedural")
                    .contains(action.get("mode").getAsString()))) {
                throw error(path + ".mode", "use dynamic, camera, scaled ou steps");
            }
            // Without an explicit mode the action counts as not scaled, so a single clip needs
            // mode: scaled, while scaled refuses the left/right pairs.
            boolean scaled = action.has("mode") && action.get("mode").getAsString().equals("scaled");
            if (scaled && (action.has("left") || action.has("right")
                    || action.has("left_add") || action.has("right_add"))) {
                throw error(path, "scaled usa um clip; left e right pertencem ao modo steps");
            }
            if (!scaled && action.has("clip")) {
                throw error(path + ".clip", "declare mode: scaled para usar um único clip");
            }
            if (action.has("enabled") && (!action.get("enabled").isJsonPrimitive()
                    || !action.getAsJsonPrimitive("enabled").isBoolean())) {
                throw error(path + ".enabled", "use true/false");
            }
            // left and right must be both present or both absent; the _add keys have no such
            // pairing rule.
            if (action.has("left") != action.has("right")) {
                throw error(path, "declare left e right juntos");
            }
            for (String side : new String[]{"left", "right", "left_add", "right_add", "clip"}) {
                if (action.has(side) && (!action.get(side).isJsonPrimitive()
                        || !action.getAsJsonPrimitive(side).isString()
                        || action.get(side).getAsString().isBlank())) {
                    throw error(path + "." + side, "use o nome de um clip");
                }
            }
            // Ranges enforced on finite numbers: reference_degrees above 0, double_turn_degrees
            // from 30 to 180, turn_delay_seconds from 0 to 0.3.
            if (action.has("reference_degrees") && (!action.get("reference_degrees").isJsonPrimitive()
                    || !action.getAsJsonPrimitive("reference_degrees").isNumber()
                    || !Float.isFinite(action.get("reference_degrees").getAsFloat())
                    || action.get("reference_degrees").getAsFloat() <= 0F)) {
                throw error(path + ".reference_degrees", "use um número positivo");
            }
            if (action.has("double_turn_degrees") && (!action.get("double_turn_degrees").isJsonPrimitive()
                    || !action.getAsJsonPrimitive("double_turn_degrees").isNumber()
                    || !Float.isFinite(action.get("double_turn_degrees").getAsFloat())
                    || action.get("double_turn_degrees").getAsFloat() < 30F
                    || action.get("double_turn_degrees").getAsFloat() > 180F)) {
                throw error(path + ".double_turn_degrees", "use graus entre 30 e 180");
            }
            if (action.has("turn_delay_seconds") && (!action.get("turn_delay_seconds").isJsonPrimitive()
                    || !action.getAsJsonPrimitive("turn_delay_seconds").isNumber()
                    || !Float.isFinite(action.get("turn_delay_seconds").getAsFloat())
                    || action.get("turn_delay_seconds").getAsFloat() < 0F
                    || action.get("turn_delay_seconds").getAsFloat() > 0.3F)) {
                throw error(path + ".turn_delay_seconds", "use segundos entre 0 e 0.3");
            }
        }
        // Phase actions may only use the phase settings plus clip, variants, one_handed,
        // hold_last_frame and the two overlay lists.
        if (phase) {
            HashSet<String> fields = new HashSet<>(PHASE_SETTINGS);
            fields.addAll(Set.of("clip", "variants", "one_handed", "hold_last_frame", "overlays", "one_handed_overlays"));
            keys(action, fields, path);
        }
        // type, name and start_at_end are generated fields, so writing them directly is refused,
        // as are literal var_N keys.
        if (action.has("type") || action.has("name") || action.has("start_at_end")) {
            throw error(path, "use a chave da ação, clip e hold_last_frame no formato 2");
        }
        for (String key : action.keySet()) {
            if (key.matches("var_\\d+")) {
                throw error(path, "use variants em vez de var_N");
            }
        }
        // Action fields override defaults; for base_pose_retain, both objects are combined key by
        // key by merge.
        JsonObject entry = merge(defaults, action);
        if (entry.has("base_pose_retain")) {
            // Outside phases, base_pose_retain is accepted only for attack, mining, pose and
            // use_item; parse runs only to validate the merged value.
            if (!phase && !Set.of("attack", "mining", "pose", "use_item").contains(type)) {
                throw error(path + ".base_pose_retain",
                        "disponível em attack, mining, pose, use_item e fases de sequence");
            }
            BasePoseRetention.parse(entry.get("base_pose_retain"), path + ".base_pose_retain");
        }
        entry.addProperty("type", type);
        if (entry.has("clip")) {
            entry.add("name", entry.remove("clip"));
        }
        // The error points at .clip because that is the key the pack used; it was renamed just
        // above.
        if (entry.has("name")) {
            string(entry.get("name"), path + ".clip");
        }
        // hold_last_frame exists only on phases and becomes the numeric start_at_end flag, true
        // giving 1 and false 0.
        if (entry.has("hold_last_frame")) {
            JsonElement hold = entry.remove("hold_last_frame");
            if (!phase || !hold.isJsonPrimitive() || !hold.getAsJsonPrimitive().isBoolean()) {
                throw error(path + ".hold_last_frame", "use true/false em uma fase de sequence");
            }
            entry.addProperty("start_at_end", hold.getAsBoolean() ? 1 : 0);
        }
        // variants is removed from the entry in every case, so it reaches the output as a list
        // only through the greeting and idle_events branch.
        JsonElement variants = entry.remove("variants");
        if (variants != null) {
            if (entry.has("name")) {
                throw error(path, "escolha clip ou variants");
            }
            if (!variants.isJsonArray() || variants.getAsJsonArray().isEmpty()) {
                throw error(path + ".variants", "informe uma lista não vazia");
            }
            // These two types keep the variant list as written; every other type flattens it into
            // var_1, var_2 and so on.
            if (type.equals("greeting") || type.equals("idle_events")) {
                entry.add("variants", variants.deepCopy());
            } else {
                // index counts from 1 for the var_N keys while the reported path uses the 0-based
                // array position. Example: variants ["a", "b"] gives var_1 "a" and var_2 "b".
                int index = 0;
                for (JsonElement variant : variants.getAsJsonArray()) {
                    index++;
                    String location = path + ".variants[" + (index - 1) + "]";
                    JsonObject child = descriptor(variant, location);
                    String clip = string(child.get("clip"), location + ".clip");
                    entry.addProperty("var_" + index, clip);
                    // In a phase, each variant also gets its own descriptor, sequence_attack_1,
                    // sequence_attack_2 and so on, built from the action's fields with the
                    // variant's fields on top; any other phase with variants is refused.
                    if (phase) {
                        if (!type.equals("sequence_attack")) {
                            throw error(path, "variants de sequência pertence à ação attack");
                        }
                        // shared keeps one_handed and overlays, so each numbered descriptor can
                        // emit its own one-handed companion in the recursive call.
                        JsonObject shared = action.deepCopy();
                        shared.remove("variants");
                        emit(output, type + "_" + index, merge(shared, child),
                                defaults, true, location);
                    } else if (child.size() != 1) {
                        throw error(location, "ajustes por variação exigem sequence; use os ajustes na ação");
                    }
                }
            }
        } else if (type.equals("sequence_attack") && entry.has("name")) {
            emit(output, type + "_1", action, defaults, true, path);
            entry.add("var_1", entry.get("name"));
        }
        // climbing turns its up and down fields into separate climb_up and climb_down descriptors
        // with no defaults; if climbing has no clip of its own, the up clip becomes its name.
        if (type.equals("climbing")) {
            if (entry.has("up")) {
                JsonObject up = descriptor(entry.get("up"), path + ".up");
                if (!entry.has("name") && up.has("clip")) {
                    entry.add("name", up.get("clip"));
                }
                emit(output, "climb_up", entry.remove("up"), new JsonObject(), false, path + ".up");
            }
            if (entry.has("down")) {
                emit(output, "climb_down", entry.remove("down"), new JsonObject(), false, path + ".down");
            }
        }
        // As an object, one_handed is allowed only in phases: the entry keeps just its clip name,
        // and a type_one_handed descriptor gets the action's fields with the object's fields on
        // top. As a string in a phase it yields the same companion with only the clip replaced;
        // outside phases a string stays in the entry unchanged.
        JsonElement oneHanded = entry.get("one_handed");
        if (oneHanded != null && oneHanded.isJsonObject()) {
            if (!phase) {
                throw error(path + ".one_handed", "fora de sequence, informe apenas o nome do clip");
            }
            JsonObject child = descriptor(oneHanded, path + ".one_handed");
            entry.addProperty("one_handed", string(child.get("clip"), path + ".one_handed.clip"));
            JsonObject shared = action.deepCopy();
            shared.remove("one_handed");
            shared.remove("variants");
            emit(output, type + "_one_handed", merge(shared, child), defaults, true, path + ".one_handed");
        } else if (phase && oneHanded != null) {
            String clip = string(oneHanded, path + ".one_handed");
            JsonObject child = action.deepCopy();
            child.remove("one_handed");
            child.remove("variants");
            child.addProperty("clip", clip);
            emit(output, type + "_one_handed", child, defaults, true, path + ".one_handed");
        }
        // Overlay entries must be objects; their clip keys are renamed in place inside entry,
        // which merge built as a deep copy.
        for (String field : new String[]{"overlays", "one_handed_overlays"}) {
            if (entry.has(field)) {
                if (!entry.get(field).isJsonArray()) {
                    throw error(path + "." + field, "esperada uma lista");
                }
                for (JsonElement overlay : entry.getAsJsonArray(field)) {
                    JsonObject companion = object(overlay, path + "." + field + "[]");
                    if (companion.has("clip")) {
                        companion.add("name", companion.remove("clip"));
                    }
                }
            }
        }
        output.add(entry);
    }

    /**
     * Anything other than a string, null included, must be an object, and it is deep-copied so
     * later edits leave the source tree untouched.
     */
    private static JsonObject descriptor(JsonElement value, String path) {
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            JsonObject result = new JsonObject();
            result.addProperty("clip", string(value, path));
            return result;
        }
        return object(value, path).deepCopy();
    }

    /**
     * Validates before copying, so an invalid better_combat block aborts the conversion at the
     * given path.
     */
    private static void copyBetterCombat(JsonObject source, JsonObject target, String path) {
        if (!source.has("better_combat")) {
            return;
        }
        BetterCombatAnimations.validate(source.get("better_combat"), path);
        target.add("better_combat", source.get("better_combat").deepCopy());
    }

    /**
     * Returns a new object: a deep copy of base with override's fields copied over it, and only
     * base_pose_retain objects merged recursively instead of replaced. Example: base
     * {"base_pose_retain": {"a": 1, "b": 2}} with override {"base_pose_retain": {"a": 3}} gives
     * {"base_pose_retain": {"a": 3, "b": 2}}.
     */
    private static JsonObject merge(JsonObject base, JsonObject override) {
        JsonObject result = base.deepCopy();
        for (Map.Entry<String, JsonElement> field : override.entrySet()) {
            if (field.getKey().equals("base_pose_retain") && field.getValue().isJsonObject()
                    && result.has(field.getKey()) && result.get(field.getKey()).isJsonObject()) {
                result.add(field.getKey(), merge(result.getAsJsonObject(field.getKey()),
                        field.getValue().getAsJsonObject()));
            } else {
                result.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        return result;
    }

    private static JsonObject objectOrEmpty(JsonObject parent, String key, String path) {
        return parent.has(key) ? object(parent.get(key), path) : new JsonObject();
    }

    private static JsonObject object(JsonElement value, String path) {
        if (value == null || !value.isJsonObject()) {
            throw error(path, "esperado um objeto");
        }
        return value.getAsJsonObject();
    }

    /**
     * Accepts only a non-blank JSON string; numbers and booleans are refused even though Gson
     * could render them as text.
     */
    private static String string(JsonElement value, String path) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank()) {
            throw error(path, "esperado um nome não vazio");
        }
        return value.getAsString();
    }

    /**
     * Throws on the first key not in allowed, naming that key's full path; an empty object always
     * passes.
     */
    private static void keys(JsonObject object, Set<String> allowed, String path) {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                throw error(path + "." + key, "campo desconhecido");
            }
        }
    }

    /**
     * Returned rather than thrown, so call sites read throw error(...) and flow analysis sees the
     * branch end; messages take the form "Compat path: message".
     */
    private static IllegalArgumentException error(String path, String message) {
        return new IllegalArgumentException("Compat " + path + ": " + message);
    }
}
