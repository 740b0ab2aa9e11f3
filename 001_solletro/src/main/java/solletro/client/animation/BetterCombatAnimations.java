/*
 * Parses `better_combat` JSON blocks into rules for four scopes: defaults, the empty hand, item
 * groups and specific items. It then picks one attack clip for a given item, native animation ID
 * and combo step. `add` merges each root object into the scopes it names, and `parse` throws an
 * IllegalArgumentException naming the dotted JSON path of the first bad value. The public
 * `resolve` checks the item (or empty hand), then the group, then the defaults, and the first rule
 * present decides the result. The chosen attack is bound to left or right clips, and its overlays
 * are either merged into the base tracks or kept as masked additive layers, giving a `Resolved`
 * record.
 */
package solletro.client.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Compiled `better_combat` bindings. Unknown fields are rejected so Better Combat stays the owner of timing and retrigger. */
public final class BetterCombatAnimations {
    /**
     * Rule consulted last by `resolve`; it stays null until some root supplies a top-level
     * `better_combat` block.
     */
    private Rule defaults;
    /**
     * Rule used only when the item ID is null, that is, for an empty stack.
     */
    private Rule emptyHand;
    /**
     * Keyed by the normalized group name, so lookups must normalize the group the same way.
     */
    private final Map<String, Rule> groups = new HashMap<>();
    /**
     * Keyed by the raw JSON key, which `resolve` compares to the registry ID string without
     * normalizing it.
     */
    private final Map<String, Rule> items = new HashMap<>();

    /**
     * All four scopes are parsed before any field changes, so a parse error anywhere leaves the
     * earlier state untouched. Later roots override earlier ones key by key, and scopes or keys a
     * root does not name are kept.
     */
    void add(JsonObject root) {
        Rule nextDefault = root.has("better_combat") ? parse(root.get("better_combat"), "better_combat") : null;
        // The pattern test is false for a missing `emptyHand` or a non-object value, so those
        // cases simply yield no rule.
        Rule nextEmpty = root.get("emptyHand") instanceof JsonObject empty && empty.has("better_combat")
                ? parse(empty.get("better_combat"), "empty_hand.better_combat") : null;
        Map<String, Rule> nextGroups = readScopes(root, "item", true);
        Map<String, Rule> nextItems = readScopes(root, "itemSpecific", false);
        if (nextDefault != null) defaults = nextDefault;
        if (nextEmpty != null) emptyHand = nextEmpty;
        groups.putAll(nextGroups);
        items.putAll(nextItems);
    }

    /**
     * Entries that are not objects, or that lack `better_combat`, are skipped silently instead of
     * rejected. Group keys are normalized so they match the normalized lookup in `resolve`.
     */
    private static Map<String, Rule> readScopes(JsonObject root, String key, boolean group) {
        Map<String, Rule> result = new HashMap<>();
        if (!root.has(key)) return result;
        for (var entry : root.getAsJsonObject(key).entrySet()) {
            if (entry.getValue().isJsonObject() && entry.getValue().getAsJsonObject().has("better_combat"))
                result.put(group ? ItemAnimationBindings.normalize(entry.getKey()) : entry.getKey(),
                        parse(entry.getValue().getAsJsonObject().get("better_combat"), key + "." + entry.getKey() + ".better_combat"));
        }
        return result;
    }

    /**
     * Runs the full parse only for its exceptions and discards the rule, so a block can be checked
     * without being stored.
     */
    static void validate(JsonElement value, String path) {
        parse(value, path);
    }

    /**
     * Returns true as soon as one enabled rule has a combo or named attack that resolves on either
     * side. Disabled rules and null combo slots are skipped, and an attack counts only if its clip
     * has a positive length, its impact lies inside the clip, and every overlay clip exists.
     */
    public boolean hasPlayableAnimations(Map<String, AnimationLibrary.Clip> clips) {
        List<Rule> rules = new ArrayList<>(groups.values());
        rules.addAll(items.values());
        if (defaults != null) rules.add(defaults);
        if (emptyHand != null) rules.add(emptyHand);
        for (Rule rule : rules) {
            if (!rule.enabled()) continue;
            List<Attack> attacks = new ArrayList<>(rule.attacks());
            attacks.addAll(rule.animations().values());
            for (Attack attack : attacks)
                if (attack != null && (resolve(attack, clips, false) != null || resolve(attack, clips, true) != null)) return true;
        }
        return false;
    }

    public Resolved resolve(ItemStack stack, String nativeAnimation, int comboStep, boolean left,
                            Map<String, AnimationLibrary.Clip> clips) {
        // An empty stack becomes a null item ID, which sends the lookup to the empty-hand rule.
        return resolve(stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                ItemAnimationBindings.groupFor(stack),
                nativeAnimation, comboStep, left, clips);
    }

    Resolved resolve(String item, String group, String nativeAnimation, int comboStep, boolean left,
                     Map<String, AnimationLibrary.Clip> clips) {
        // A null item is the empty hand.
        for (Rule rule : new Rule[]{item == null ? emptyHand : items.get(item), groups.get(ItemAnimationBindings.normalize(group)), defaults}) {
            if (rule == null) continue;
            // A disabled rule ends the search, so lower-priority scopes cannot animate this item.
            if (!rule.enabled()) return null;
            // A named native animation ID wins over the combo list. `comboStep` is 1-based: with 3
            // attacks, step 2 picks index 1, while step 0 or 4 finds nothing and falls through. A
            // JSON null slot also falls through.
            Attack attack = rule.animations().get(nativeAnimation);
            if (attack == null && comboStep > 0 && comboStep <= rule.attacks().size())
                attack = rule.attacks().get(comboStep - 1);
            // Once an attack is found, its result is returned even when it is null; lower scopes
            // are not tried.
            if (attack != null) return resolve(attack, clips, left);
        }
        return null;
    }

    private static Resolved resolve(Attack attack, Map<String, AnimationLibrary.Clip> clips, boolean left) {
        AnimationLibrary.Clip clip = sided(clips, attack.clip(), left);
        if (clip == null || clip.length() <= 0) return null;
        // NaN means no `impact_time` was given, so the clip's midpoint is used: a 0.6 clip gets an
        // impact of 0.3.
        float impact = Float.isNaN(attack.impactTime()) ? clip.length() * 0.5F : attack.impactTime();
        // The impact must lie strictly inside the clip. An explicit `impact_time` of 0.8 on a 0.6
        // clip makes the whole attack unresolvable.
        if (impact <= 0 || impact >= clip.length()) return null;
        // A copy, so merging override overlays never alters the source clip's bone map.
        Map<String, AnimationLibrary.BoneTrack> tracks = new HashMap<>(clip.bones());
        List<AnimationLibrary.ResolvedOverlay> overlays = new ArrayList<>();
        for (Overlay overlay : attack.overlays()) {
            AnimationLibrary.Clip companion = sided(clips, overlay.clip(), left);
            // A missing overlay clip voids the whole attack, not just that overlay.
            if (companion == null) return null;
            Map<String, AnimationLibrary.BoneTrack> selected = new HashMap<>();
            // An empty `bones` list takes every track except `_item` tracks, which are taken only
            // when listed. With tracks `right_arm` and `right_item`, `[]` selects `right_arm`
            // only, while `["right_item"]` selects `right_item` only.
            for (var track : companion.bones().entrySet())
                if ((overlay.bones().isEmpty() || overlay.bones().contains(track.getKey())) && !(track.getKey().endsWith("_item") && !overlay.bones().contains(track.getKey())))
                    selected.put(track.getKey(), track.getValue());
            // Additive overlays stay separate layers with their own bone mask. Any other mode has
            // its selected tracks replace same-named base tracks, and a later overlay wins over an
            // earlier one.
            if (overlay.mode() == ItemAnimationBindings.OverlayMode.ADDITIVE) {
                // A `waist` track also drives the body, head and both arms, so the mask covers them too.
                List<String> mask = new ArrayList<>(selected.keySet());
                if (selected.containsKey("waist")) mask.addAll(List.of("body", "head", "left_arm", "right_arm"));
                overlays.add(new AnimationLibrary.ResolvedOverlay(new AnimationLibrary.Clip(companion.name(),
                        companion.length(), false, Map.copyOf(selected)), overlay.mode(), List.copyOf(mask)));
            } else {
                tracks.putAll(selected);
            }
        }
        AnimationLibrary.Clip resolvedClip = new AnimationLibrary.Clip(clip.name(), clip.length(), false, Map.copyOf(tracks));
        return new Resolved(resolvedClip, impact, attack.transition(),
                attack.retain(), List.copyOf(overlays));
    }

    /**
     * Prefers `name_left` or `name_right` and falls back to the bare name. For example, "slash"
     * with left true tries "slash_left" and then "slash".
     */
    private static AnimationLibrary.Clip sided(Map<String, AnimationLibrary.Clip> clips, String name, boolean left) {
        return clips.getOrDefault(name + (left ? "_left" : "_right"), clips.get(name));
    }

    /**
     * `transition_seconds` defaults to 0.08 and `locomotion_retain` to 0, each limited to 0..1.
     * These values become the defaults for every attack in this rule.
     */
    private static Rule parse(JsonElement value, String path) {
        JsonObject json = object(value, path);
        keys(json, Set.of("enabled", "attacks", "animations", "transition_seconds", "locomotion_retain"), path);
        boolean enabled = true;
        if (json.has("enabled")) {
            JsonElement flag = json.get("enabled");
            if (!flag.isJsonPrimitive() || !flag.getAsJsonPrimitive().isBoolean())
                throw error(path + ".enabled", "esperado true/false");
            enabled = flag.getAsBoolean();
        }
        float transition = number(json, "transition_seconds", 0.08F, 0, 1, path);
        float retain = number(json, "locomotion_retain", 0, 0, 1, path);
        List<Attack> attacks = new ArrayList<>();
        if (json.has("attacks")) {
            if (!json.get("attacks").isJsonArray()) throw error(path + ".attacks", "esperada uma lista na ordem do combo do Better Combat");
            for (JsonElement attack : json.getAsJsonArray("attacks"))
                attacks.add(attack.isJsonNull() ? null : attack(attack, transition, retain, path + ".attacks[" + attacks.size() + "]"));
        }
        Map<String, Attack> animations = new HashMap<>();
        if (json.has("animations"))
            for (var entry : object(json.get("animations"), path + ".animations").entrySet()) {
                // Keys must contain a colon and parse as a resource location, in the form
                // `namespace:path`.
                if (!entry.getKey().contains(":") || ResourceLocation.tryParse(entry.getKey()) == null)
                    throw error(path + ".animations", "ID de animação inválido: " + entry.getKey());
                animations.put(entry.getKey(), attack(entry.getValue(), transition, retain, path + ".animations." + entry.getKey()));
            }
        // `Collections.unmodifiableList` is used because the list may hold nulls, which
        // `List.copyOf` rejects.
        return new Rule(enabled, Collections.unmodifiableList(attacks), Map.copyOf(animations));
    }

    /**
     * A bare string is shorthand for a clip name with a midpoint impact, the rule's transition and
     * retain values, and no overlays.
     */
    private static Attack attack(JsonElement value, float transition, float retain, String path) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())
            return new Attack(string(value, path), Float.NaN, transition, retain, List.of());
        JsonObject json = object(value, path);
        keys(json, Set.of("clip", "impact_time", "transition_seconds", "locomotion_retain", "overlays"), path);
        List<Overlay> overlays = new ArrayList<>();
        if (json.has("overlays")) {
            if (!json.get("overlays").isJsonArray()) throw error(path + ".overlays", "esperada uma lista");
            for (JsonElement element : json.getAsJsonArray("overlays")) {
                JsonObject overlay = object(element, path + ".overlays[]");
                keys(overlay, Set.of("clip", "mode", "bones"), path + ".overlays[]");
                ItemAnimationBindings.OverlayMode mode;
                try {
                    // Mode names are case-insensitive and default to ADDITIVE. An unknown name
                    // makes `valueOf` throw, and that exception is rethrown with the path.
                    mode = ItemAnimationBindings.OverlayMode.valueOf(overlay.has("mode")
                            ? string(overlay.get("mode"), path + ".overlays[].mode").toUpperCase(Locale.ROOT) : "ADDITIVE");
                } catch (IllegalArgumentException e) {
                    throw error(path, "mode: additive, override ou exclusive");
                }
                List<String> bones = new ArrayList<>();
                if (overlay.has("bones")) {
                    if (!overlay.get("bones").isJsonArray()) throw error(path, "bones deve ser uma lista");
                    for (JsonElement bone : overlay.getAsJsonArray("bones")) bones.add(string(bone, path + ".bones[]"));
                }
                overlays.add(new Overlay(string(overlay.get("clip"), path + ".overlays[].clip"), mode, List.copyOf(bones)));
            }
        }
        // The minimum for `impact_time` is tiny but positive, so 0 is rejected; when the field is
        // absent the value is NaN, which `resolve` turns into the midpoint.
        return new Attack(string(json.get("clip"), path + ".clip"),
                number(json, "impact_time", Float.NaN, 0.000001F, Float.MAX_VALUE, path),
                number(json, "transition_seconds", transition, 0, 1, path),
                number(json, "locomotion_retain", retain, 0, 1, path), List.copyOf(overlays));
    }

    /**
     * An absent key returns the fallback without any checks. A present key must be a finite JSON
     * number within [min, max], both ends included.
     */
    private static float number(JsonObject json, String key, float fallback, float min, float max, String path) {
        if (!json.has(key)) return fallback;
        JsonElement value = json.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw error(path + "." + key, "esperado número");
        float number = value.getAsFloat();
        if (!Float.isFinite(number) || number < min || number > max)
            throw error(path + "." + key, "número fora do intervalo " + min + ".." + max);
        return number;
    }

    private static JsonObject object(JsonElement value, String path) {
        if (value == null || !value.isJsonObject()) throw error(path, "esperado objeto");
        return value.getAsJsonObject();
    }

    /**
     * Rejects null, non-string and blank values. Required fields such as `clip` rely on this to
     * report their absence.
     */
    private static String string(JsonElement value, String path) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank())
            throw error(path, "esperado nome não vazio");
        return value.getAsString();
    }

    /**
     * Any field outside the allowed set aborts the parse.
     */
    private static void keys(JsonObject json, Set<String> allowed, String path) {
        for (String key : json.keySet())
            if (!allowed.contains(key)) throw error(path + "." + key, "campo desconhecido; timing/retrigger pertence ao Better Combat");
    }

    private static IllegalArgumentException error(String path, String message) {
        return new IllegalArgumentException("Compat " + path + ": " + message);
    }

    /**
     * `attacks` may contain null entries, one for each JSON null in the combo list.
     */
    private record Rule(boolean enabled, List<Attack> attacks, Map<String, Attack> animations) {}

    private record Attack(String clip, float impactTime, float transition, float retain, List<Overlay> overlays) {}

    private record Overlay(String clip, ItemAnimationBindings.OverlayMode mode, List<String> bones) {}

    /**
     * `impactTime` uses the same time units as the clip's length. `overlays` holds only the
     * additive layers, because the other modes were already merged into `clip`.
     */
    public record Resolved(AnimationLibrary.Clip clip, float impactTime, float transitionSeconds,
                           float locomotionRetain, List<AnimationLibrary.ResolvedOverlay> overlays) {}
}
