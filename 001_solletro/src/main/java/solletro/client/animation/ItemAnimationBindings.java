/*
 * Collects animation settings from one or more JSON roots and answers, for a held ItemStack and an
 * action type, which clip, sequence, overlay, blend, timer, retention, influence or setting
 * applies. add passes each root through CompatFormat.normalize and then through scanners that each
 * walk the same arrays (default_animations, emptyHand.customAnimation, and customAnimation under
 * every item and itemSpecific entry) and fill their own maps. Queries try an exact registry id
 * from itemSpecific, then the group name from groupFor, then the defaults; an empty hand tries the
 * emptyHand layer before the defaults. Most keys pass through normalize, and repeated add calls
 * overwrite equal keys and append to the biome, passenger, emote and variable lists.
 */
package solletro.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;

/**
 * Every map below starts empty and is only filled by add; a query made before any add therefore
 * falls through to its fallback, an empty list or null.
 */
final class ItemAnimationBindings {
    /**
     * Receives every normalized root in add before any other scanner runs; its own parsing is done
     * elsewhere.
     */
    final BetterCombatAnimations betterCombat = new BetterCombatAnimations();
    /**
     * Default clip per normalized action, filled from default_animations; this is the last layer
     * of resolve and sequenceAt.
     */
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, List<String>> defaultSequences = new HashMap<>();
    /**
     * Idle clip per normalized type, collected only from the default section because the other
     * sections pass null for it.
     */
    private final Map<String, String> poseIdles = new HashMap<>();
    private final Map<String, String> timerEffects = new HashMap<>();
    private final Map<String, Float> timerScales = new HashMap<>();
    /**
     * Keys are normalize(type) followed by normalize(field), so type walking with field
     * stride_blocks_per_cycle is stored under walkingstrideblockspercycle.
     */
    private final Map<String, Float> numericSettings = new HashMap<>();
    private final Map<String, String> stringSettings = new HashMap<>();
    /**
     * Filled from emptyHand.customAnimation only; stringSetting reads it before stringSettings
     * when the stack is empty.
     */
    private final Map<String, String> emptyHandStringSettings = new HashMap<>();
    /**
     * Maps a clip name exactly as written in the JSON to the one_handed value in force where that
     * name was found; filled by indexOneHandedClips.
     */
    private final Map<String, String> defaultOneHandedClips = new HashMap<>();
    /**
     * Insertion-ordered set of every normalized type string met anywhere inside
     * default_animations, including types on nested objects.
     */
    private final Set<String> defaultAnimationTypes = new LinkedHashSet<>();
    private final Map<String, List<String>> variants = new HashMap<>();
    /**
     * Per normalized direction key, such as walkforward or runforward, the ordered list of
     * weighted clip candidates.
     */
    private final Map<String, List<LocomotionBinding>> locomotion = new HashMap<>();
    /**
     * Biome, passenger and emote bindings keep configuration order; resolveBiome and
     * resolvePassenger scan from the end so a later entry wins over an earlier one that also
     * matches.
     */
    private final List<BiomeBinding> biomes = new ArrayList<>();
    private final List<PassengerBinding> passengers = new ArrayList<>();
    private final List<EmoteBinding> emotes = new ArrayList<>();
    /**
     * Starts as C and is replaced by the menu key of each emotes entry that sets one, so the last
     * such entry across all add calls is kept.
     */
    private String emoteMenuKey = "C";
    private final Map<String, String> emptyHand = new HashMap<>();
    private final Map<String, List<String>> emptyHandSequences = new HashMap<>();
    /**
     * Outer key is normalize of the key under item, which must match a name returned by groupFor
     * (such as sword or filledbucket) to ever be consulted.
     */
    private final Map<String, Map<String, String>> groups = new HashMap<>();
    private final Map<String, Map<String, List<String>>> groupSequences = new HashMap<>();
    /**
     * Outer key is the itemSpecific key as written, not normalized; lookups use the registry id
     * string, so a key must read exactly like minecraft:diamond_sword to match.
     */
    private final Map<String, Map<String, String>> specificItems = new HashMap<>();
    private final Map<String, List<OverlayBinding>> defaultOverlays = new HashMap<>();
    private final Map<String, List<OverlayBinding>> emptyHandOverlays = new HashMap<>();
    private final Map<String, Map<String, List<OverlayBinding>>> groupOverlays = new HashMap<>();
    private final Map<String, Map<String, List<OverlayBinding>>> specificOverlays = new HashMap<>();
    /**
     * The blend, retention, timer, retrigger, influence and static_when_using families below each
     * repeat the same four layers (default, empty hand, group, specific) with the same key rules
     * as the clip maps.
     */
    private final Map<String, BlendBinding> defaultBlends = new HashMap<>();
    private final Map<String, BasePoseRetention> defaultRetentions = new HashMap<>();
    private final Map<String, BasePoseRetention> emptyHandRetentions = new HashMap<>();
    private final Map<String, Map<String, BasePoseRetention>> groupRetentions = new HashMap<>();
    private final Map<String, Map<String, BasePoseRetention>> specificRetentions = new HashMap<>();
    private final Map<String, BlendBinding> emptyHandBlends = new HashMap<>();
    private final Map<String, Map<String, BlendBinding>> groupBlends = new HashMap<>();
    private final Map<String, Map<String, BlendBinding>> specificBlends = new HashMap<>();
    private final Map<String, TimerBinding> defaultTimers = new HashMap<>();
    private final Map<String, TimerBinding> emptyHandTimers = new HashMap<>();
    private final Map<String, Map<String, TimerBinding>> groupTimers = new HashMap<>();
    private final Map<String, Map<String, TimerBinding>> specificTimers = new HashMap<>();
    private final Map<String, Map<String, List<String>>> specificSequences = new HashMap<>();
    private final Map<String, Map<String, Float>> groupNumericSettings = new HashMap<>();
    private final Map<String, Map<String, Float>> specificNumericSettings = new HashMap<>();
    private final Map<String, Map<String, String>> groupStringSettings = new HashMap<>();
    private final Map<String, Map<String, String>> specificStringSettings = new HashMap<>();
    private final Map<String, Float> defaultRetriggerProgress = new HashMap<>();
    private final Map<String, Float> emptyHandRetriggerProgress = new HashMap<>();
    private final Map<String, Map<String, Float>> groupRetriggerProgress = new HashMap<>();
    private final Map<String, Map<String, Float>> specificRetriggerProgress = new HashMap<>();
    private final Map<String, LocomotionInfluence> defaultInfluences = new HashMap<>();
    private final Map<String, LocomotionInfluence> emptyHandInfluences = new HashMap<>();
    private final Map<String, Map<String, LocomotionInfluence>> groupInfluences = new HashMap<>();
    private final Map<String, Map<String, LocomotionInfluence>> specificInfluences = new HashMap<>();
    /**
     * Nullable on purpose: null means no static_when_using was given, which lets a lower layer
     * decide; staticWhenUsing treats a final null as false.
     */
    private Boolean defaultStaticWhenUsing;
    private Boolean emptyHandStaticWhenUsing;
    private final Map<String, Boolean> groupStaticWhenUsing = new HashMap<>();
    private final Map<String, Boolean> specificStaticWhenUsing = new HashMap<>();
    /**
     * Appended in document order across all add calls; names are lowercased but otherwise kept,
     * and duplicates are not merged.
     */
    private final List<VariableBinding> variables = new ArrayList<>();

    /**
     * Finds names starting with var. or varb. as whole words, so in var.speed * 2 it finds
     * var.speed, while myvar.speed is not found because no word boundary precedes the v.
     */
    private static final java.util.regex.Pattern VARIABLE_REFERENCE = java.util.regex.Pattern
            .compile("\\bvarb?\\.[A-Za-z0-9_]+\\b");

    /**
     * Merges one JSON root into the current state; a null root is ignored, and values present in
     * the root replace earlier ones under the same keys.
     */
    void add(JsonObject root) {
        if (root == null)

            return;

        // All later reads in this method use the normalized root, never the argument as passed in.
        root = CompatFormat.normalize(root);

        betterCombat.add(root);

        // optionalBoolean returns the current value when the field is absent or not a primitive,
        // so a root without static_when_using leaves an earlier root's value in place.
        defaultStaticWhenUsing = optionalBoolean(root, "static_when_using", defaultStaticWhenUsing);

        addVariables(root.get("variables"));

        // Biome, passenger and emote scanners pick only their own types out of default_animations;
        // addEntries skips those same types, so each entry is handled by exactly one path.
        addBiomeEntries(root.get("default_animations"));

        addPassengerEntries(root.get("default_animations"));

        addEmoteEntries(root.get("default_animations"));

        // Only the default section supplies maps for idles, timer effects, timer scales, variants
        // and locomotion, so those kinds of data are read from default_animations alone.
        addEntries(root.get("default_animations"), defaults, poseIdles,
                timerEffects, timerScales, numericSettings, stringSettings,
                variants, locomotion);

        // Walks the raw default_animations tree with no inherited one_handed value, filling both
        // defaultOneHandedClips and defaultAnimationTypes.
        indexOneHandedClips(root.get("default_animations"), null);

        addSequences(root.get("default_animations"), defaultSequences);

        addRetriggerProgress(root.get("default_animations"), defaultRetriggerProgress);

        addInfluences(root.get("default_animations"), defaultInfluences);

        addOverlays(root.get("default_animations"), defaultOverlays);

        addBlends(root.get("default_animations"), defaultBlends);

        addRetentions(root.get("default_animations"), defaultRetentions);

        addTimers(root.get("default_animations"), defaultTimers);

        JsonObject empty = object(root.get("emptyHand"));

        if (empty != null) {

            // The emptyHand object may carry its own static_when_using, kept separately from the
            // root value so staticWhenUsing can prefer it for an empty stack.
            emptyHandStaticWhenUsing = optionalBoolean(
                    empty, "static_when_using", emptyHandStaticWhenUsing);

            // Empty hand gets clips and string settings but null numeric, idle, effect, scale,
            // variant and locomotion maps, so numeric fields and walking or greeting entries
            // inside emptyHand are dropped.
            addEntries(empty.get("customAnimation"),
                    emptyHand, null, null,
                    null, null, emptyHandStringSettings, null, null);

            addSequences(empty.get("customAnimation"), emptyHandSequences);

            addRetriggerProgress(empty.get("customAnimation"), emptyHandRetriggerProgress);

            addInfluences(empty.get("customAnimation"), emptyHandInfluences);

            addOverlays(empty.get("customAnimation"), emptyHandOverlays);

            addBlends(empty.get("customAnimation"), emptyHandBlends);

            addRetentions(empty.get("customAnimation"), emptyHandRetentions);

            addTimers(empty.get("customAnimation"), emptyHandTimers);

        }

        JsonObject itemGroups = object(root.get("item"));

        if (itemGroups != null)

            for (Map.Entry<String, com.google.gson.JsonElement> entry : itemGroups.entrySet()) {

                JsonObject definition = object(entry.getValue());

                if (definition == null)

                    continue;

                // Group keys are normalized so Filled_Bucket and filledbucket land in the same
                // group map.
                String key = normalize(entry.getKey());

                putOptionalBoolean(groupStaticWhenUsing, key, definition, "static_when_using");

                // Camera fields under throwable_camera are stored with the prefix throwablecamera,
                // for example throwablecamerafov, in this group's numeric map.
                addCameraSettings(definition, "throwable_camera",

                        groupNumericSettings.computeIfAbsent(key, ignored -> new HashMap<>()));

                // computeIfAbsent creates the inner maps even when the definition has no
                // customAnimation array, leaving empty maps that lookups simply miss.
                addEntries(definition.get("customAnimation"),
                        groups.computeIfAbsent(key, ignored -> new HashMap<>()),
                        null, null, null,
                        groupNumericSettings.computeIfAbsent(key, ignored -> new HashMap<>()),
                        groupStringSettings.computeIfAbsent(key, ignored -> new HashMap<>()),
                        null, null);

                addSequences(definition.get("customAnimation"),
                        groupSequences.computeIfAbsent(key, ignored -> new HashMap<>()));

                addRetriggerProgress(definition.get("customAnimation"),
                        groupRetriggerProgress.computeIfAbsent(key, ignored -> new HashMap<>()));

                addInfluences(definition.get("customAnimation"),
                        groupInfluences.computeIfAbsent(key, ignored -> new HashMap<>()));

                addOverlays(definition.get("customAnimation"),
                        groupOverlays.computeIfAbsent(key, ignored -> new HashMap<>()));

                addBlends(definition.get("customAnimation"),
                        groupBlends.computeIfAbsent(key, ignored -> new HashMap<>()));

                addRetentions(definition.get("customAnimation"),
                        groupRetentions.computeIfAbsent(key, ignored -> new HashMap<>()));

                addTimers(definition.get("customAnimation"),
                        groupTimers.computeIfAbsent(key, ignored -> new HashMap<>()));

            }

        JsonObject specifics = object(root.get("itemSpecific"));

        if (specifics != null)

            for (Map.Entry<String, com.google.gson.JsonElement> entry : specifics.entrySet()) {

                JsonObject definition = object(entry.getValue());

                if (definition == null)

                    continue;

                // Unlike group keys, the itemSpecific key is used unchanged for every per-item map
                // in this loop.
                putOptionalBoolean(specificStaticWhenUsing, entry.getKey(), definition, "static_when_using");

                addCameraSettings(definition, "throwable_camera",

                        specificNumericSettings.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addEntries(definition.get("customAnimation"),
                        specificItems.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()),
                        null, null, null,
                        specificNumericSettings.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()),
                        specificStringSettings.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()),
                        null, null);

                addSequences(definition.get("customAnimation"),
                        specificSequences.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addRetriggerProgress(definition.get("customAnimation"),
                        specificRetriggerProgress.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addInfluences(definition.get("customAnimation"),
                        specificInfluences.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addOverlays(definition.get("customAnimation"),
                        specificOverlays.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addBlends(definition.get("customAnimation"),
                        specificBlends.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addRetentions(definition.get("customAnimation"),
                        specificRetentions.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

                addTimers(definition.get("customAnimation"),
                        specificTimers.computeIfAbsent(entry.getKey(), ignored -> new HashMap<>()));

            }

    }

    /**
     * Example: with type Use_Item and a diamond sword, the key useitem is looked up in the
     * minecraft:diamond_sword specific map, then the sword group map, then defaults; the first
     * non-null clip is returned, or null.
     */
    String resolve(ItemStack stack, String type) {

        String key = normalize(type);

        // Empty hands skip the item and group layers entirely and never see group or specific
        // clips.
        if (stack == null || stack.isEmpty())

            return first(emptyHand, defaults, key);

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        Map<String, String> exact = specificItems.get(itemId);

        // groupFor returns an empty string for an unclassified item, which finds no group unless a
        // group was configured under an empty key.
        String group = groupFor(stack);

        return first(exact, groups.get(group), defaults, key);

    }

    /**
     * Precedence for a held item is specific, then group, then root value; for an empty stack it
     * is the emptyHand value, then the root value; an unset chain yields false.
     */
    boolean staticWhenUsing(ItemStack stack) {

        if (stack == null || stack.isEmpty())

            return emptyHandStaticWhenUsing != null
                    ? emptyHandStaticWhenUsing
                    : defaultStaticWhenUsing != null && defaultStaticWhenUsing;

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        Boolean configured = specificStaticWhenUsing.get(itemId);

        if (configured == null)
            configured = groupStaticWhenUsing.get(groupFor(stack));

        if (configured == null)
            configured = defaultStaticWhenUsing;

        return configured != null && configured;
    }

    String resolveHanded(ItemStack stack, String type) {

        return resolve(stack, type);

    }

    /**
     * At each layer an explicit var_N sequence beats a single clip, but a single clip at the
     * specific layer still beats a group sequence. The result is never null.
     */
    List<String> resolveSequence(ItemStack stack, String type) {

        String key = normalize(type);

        List<String> resolved;

        if (stack == null || stack.isEmpty())

            resolved = sequenceAt(emptyHandSequences, emptyHand, key);

        else {

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

            resolved = sequenceAt(specificSequences.get(itemId), specificItems.get(itemId), key);

            // Only consulted when the specific layer has neither a sequence nor a clip for the
            // key.
            if (resolved == null)

                resolved = sequenceAt(groupSequences.get(groupFor(stack)), groups.get(groupFor(stack)), key);

        }

        // Reached for an empty hand with no emptyHand entry and for an item with no specific or
        // group entry.
        if (resolved == null)

            resolved = sequenceAt(defaultSequences, defaults, key);

        return resolved == null ? Collections.emptyList() : resolved;

    }

    /**
     * Returns the list stored for the key, or wraps the single clip for the same key in a
     * one-element list, or null when neither layer has it.
     */
    private static List<String> sequenceAt(
            Map<String, List<String>> sequences,
            Map<String, String> singles,
            String key) {

        // containsKey rather than a null check, matching addSequences, which only stores non-empty
        // lists.
        if (sequences != null && sequences.containsKey(key))

            return sequences.get(key);

        String single = singles == null ? null : singles.get(key);

        return single == null ? null : Collections.singletonList(single);

    }

    /**
     * Reports whether the held item itself has a clip for the type through its id or its group;
     * default clips never count, and an empty stack is always false.
     */
    boolean hasItemBinding(ItemStack stack, String type) {

        if (stack == null || stack.isEmpty())

            return false;

        String key = normalize(type);

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        Map<String, String> exact = specificItems.get(itemId);

        if (exact != null && exact.containsKey(key))

            return true;

        Map<String, String> group = groups.get(groupFor(stack));

        return group != null && group.containsKey(key);

    }

    /**
     * Reads only the default layer and ignores the held item and the empty hand entries.
     */
    String resolveDefault(String type) {

        return defaults.get(normalize(type));

    }

    /**
     * Configured values are percentages, as is fallbackPercent; the chosen percent is divided by
     * 100 and clamped, so 75 gives 0.75, 150 gives 1 and -10 gives 0.
     */
    float retriggerProgress(
            ItemStack stack,
            String type,
            float fallbackPercent) {

        String key = normalize(type);

        Float configured;

        // Empty hands use their own value before the default one and never consult item or group
        // values.
        if (stack == null || stack.isEmpty())

            configured = firstFloat(emptyHandRetriggerProgress, defaultRetriggerProgress, key);

        else {

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

            configured = firstFloat(specificRetriggerProgress.get(itemId),
                    groupRetriggerProgress.get(groupFor(stack)), defaultRetriggerProgress, key);

        }

        float percent = configured == null ? fallbackPercent : configured;

        return Mth.clamp(percent / 100.0F, 0.0F, 1.0F);

    }

    /**
     * Walks the same specific, group, default chain as the clip lookup and returns the caller's
     * fallback when no layer defines an influence for the type.
     */
    LocomotionInfluence resolveInfluence(
            ItemStack stack,
            String type,
            LocomotionInfluence fallback) {

        String key = normalize(type);

        LocomotionInfluence resolved;

        if (stack == null || stack.isEmpty())

            resolved = firstInfluence(emptyHandInfluences, defaultInfluences, key);

        else {

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

            resolved = firstInfluence(specificInfluences.get(itemId),
                    groupInfluences.get(groupFor(stack)), defaultInfluences, key);

        }

        return resolved == null ? fallback : resolved;

    }

    List<OverlayBinding> overlays(ItemStack stack, String type) {

        return overlays(stack, type, false);

    }

    /**
     * With oneHanded set, the key with onehanded appended is tried through the whole chain first;
     * a default one_handed_overlays list therefore wins over a specific plain overlays list.
     * Without a match, the plain key is used.
     */
    List<OverlayBinding> overlays(ItemStack stack, String type, boolean oneHanded) {

        String key = normalize(type);

        if (oneHanded) {

            List<OverlayBinding> alternate = configuredOverlays(stack, key + "onehanded");

            if (alternate != null)

                return alternate;

        }

        List<OverlayBinding> configured = configuredOverlays(stack, key);

        return configured == null ? Collections.emptyList() : configured;

    }

    /**
     * Returns null only when no layer has the key, letting the caller try another key; a stored
     * empty list counts as a match and stops the search.
     */
    private List<OverlayBinding> configuredOverlays(ItemStack stack, String key) {

        if (stack == null || stack.isEmpty())

            return emptyHandOverlays.getOrDefault(key, defaultOverlays.get(key));

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        List<OverlayBinding> exact = overlays(specificOverlays.get(itemId), key);

        if (exact != null)

            return exact;

        List<OverlayBinding> group = overlays(groupOverlays.get(groupFor(stack)), key);

        return group != null ? group : defaultOverlays.get(key);

    }

    /**
     * Empty hands pass null for the group layer, so only the emptyHand and default blends are
     * tried.
     */
    BlendBinding blending(ItemStack stack, String type) {

        String key = normalize(type);

        if (stack == null || stack.isEmpty())

            return firstBlend(emptyHandBlends, null, defaultBlends, key);

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        return firstBlend(specificBlends.get(itemId),
                groupBlends.get(groupFor(stack)), defaultBlends, key);

    }

    /**
     * Missing layers become BasePoseRetention.EMPTY so over always has two values; the specific
     * layer is applied over the group layer, which is applied over the defaults.
     */
    BasePoseRetention basePoseRetention(ItemStack stack, String type) {

        String key = normalize(type);

        BasePoseRetention defaults = retentionAt(defaultRetentions, key);

        if (stack == null || stack.isEmpty())

            return retentionAt(emptyHandRetentions, key).over(defaults);

        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        return retentionAt(specificRetentions.get(id), key)
                .over(retentionAt(groupRetentions.get(groupFor(stack)), key).over(defaults));

    }

    private static BasePoseRetention retentionAt(
            Map<String, BasePoseRetention> values,
            String key) {

        return values == null ? BasePoseRetention.EMPTY
                : values.getOrDefault(key, BasePoseRetention.EMPTY);

    }

    /**
     * An entry needs both type and base_pose_retain; the location passed to parse uses the type as
     * written, for example walking.base_pose_retain, while the map key is normalized.
     */
    private static void addRetentions(
            com.google.gson.JsonElement element,
            Map<String, BasePoseRetention> destination) {

        if (element == null || !element.isJsonArray())

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry != null && entry.has("type")
                    && entry.has("base_pose_retain")) {

                String type = entry.get("type").getAsString();

                destination.put(normalize(type), BasePoseRetention.parse(
                        entry.get("base_pose_retain"), type + ".base_pose_retain"));

            }

        }

    }

    /**
     * Same chain as blending: specific, then group, then defaults for items; emptyHand then
     * defaults for an empty stack.
     */
    TimerBinding timer(ItemStack stack, String type) {

        String key = normalize(type);

        if (stack == null || stack.isEmpty())

            return firstTimer(emptyHandTimers, null, defaultTimers, key);

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        return firstTimer(specificTimers.get(itemId),
                groupTimers.get(groupFor(stack)), defaultTimers, key);

    }

    /**
     * Read-only view of the live list, so it also shows variables added by later add calls.
     */
    List<VariableBinding> variables() {

        return Collections.unmodifiableList(variables);

    }

    private static List<OverlayBinding> overlays(
            Map<String, List<OverlayBinding>> overlays,
            String key) {

        return overlays == null ? null : overlays.get(key);

    }

    /**
     * Returns the first non-null value among the three maps for the key, skipping any map that is
     * null.
     */
    private static BlendBinding firstBlend(
            Map<String, BlendBinding> first,
            Map<String, BlendBinding> second,
            Map<String, BlendBinding> third,
            String key) {

        BlendBinding resolved = first == null ? null : first.get(key);

        if (resolved != null)

            return resolved;

        resolved = second == null ? null : second.get(key);

        return resolved != null ? resolved : third == null ? null : third.get(key);

    }

    private static TimerBinding firstTimer(
            Map<String, TimerBinding> first,
            Map<String, TimerBinding> second,
            Map<String, TimerBinding> third,
            String key) {

        TimerBinding resolved = first == null ? null : first.get(key);

        if (resolved != null)

            return resolved;

        resolved = second == null ? null : second.get(key);

        return resolved != null ? resolved : third == null ? null : third.get(key);

    }

    /**
     * These three lookups read only the default section, since only that section passes idle,
     * effect and scale maps to addEntries.
     */
    String resolvePoseIdle(String type) {

        return poseIdles.get(normalize(type));

    }

    String timerEffect(String type) {

        return timerEffects.get(normalize(type));

    }

    /**
     * A type without a configured timer_scale runs at scale 1.
     */
    float timerScale(String type) {

        return timerScales.getOrDefault(normalize(type), 1.0F);

    }

    /**
     * Example: numericSetting with type walking and field max_cycles_per_second reads the key
     * walkingmaxcyclespersecond from the default numeric map only.
     */
    float numericSetting(String type, String field, float fallback) {

        return numericSettings.getOrDefault(normalize(type) + normalize(field), fallback);

    }

    /**
     * For an empty stack only the default map is read, because the empty hand section keeps no
     * numeric settings.
     */
    float numericSetting(ItemStack stack, String type, String field, float fallback) {

        String key = normalize(type) + normalize(field);

        if (stack == null || stack.isEmpty())

            return numericSettings.getOrDefault(key, fallback);

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        Float configured = firstFloat(
                specificNumericSettings.get(itemId),
                groupNumericSettings.get(groupFor(stack)),
                numericSettings, key);

        return configured == null ? fallback : configured;

    }

    String stringSetting(String type, String field, String fallback) {

        return stringSettings.getOrDefault(normalize(type) + normalize(field), fallback);

    }

    /**
     * Empty-hand string settings are looked up before the defaults; the lookup is done twice, once
     * for the null test and once for the value.
     */
    String stringSetting(ItemStack stack, String type, String field, String fallback) {

        String key = normalize(type) + normalize(field);

        if (stack == null || stack.isEmpty())

            return first(emptyHandStringSettings, stringSettings, key) == null
                    ? fallback
                    : first(emptyHandStringSettings, stringSettings, key);

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

        // Specific, then group, then default string settings; the caller's fallback applies only
        // when all three miss.
        String configured = firstString(
                specificStringSettings.get(itemId),
                groupStringSettings.get(groupFor(stack)),
                stringSettings, key);

        return configured == null ? fallback : configured;

    }

    List<String> variants(String type) {

        return variants.getOrDefault(normalize(type), Collections.emptyList());

    }

    /**
     * The direction is normalized, so walk_forward and walkforward read the same candidate list.
     */
    List<LocomotionBinding> locomotion(String direction) {

        return locomotion.getOrDefault(normalize(direction), Collections.emptyList());

    }

    /**
     * Scans from the newest binding back, so of two matching entries the one added later is
     * returned; null when none match or biome is null.
     */
    BiomeBinding resolveBiome(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {

        for (int index = biomes.size() - 1; index >= 0; index--) {

            BiomeBinding binding = biomes.get(index);

            if (binding.matches(biome))

                return binding;

        }

        return null;

    }

    PassengerBinding resolvePassenger(net.minecraft.world.entity.Entity vehicle) {

        if (vehicle == null) {
            return null;
        }

        // Entity ids are lowercased to match the lowercased selectors that stringList produces.
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()).toString().toLowerCase(Locale.ROOT);

        for (int index = passengers.size() - 1; index >= 0; index--) {
            PassengerBinding binding = passengers.get(index);

            if (binding.matches(entityId)) {
                return binding;
            }
        }

        return null;

    }

    List<EmoteBinding> emotes() {

        return Collections.unmodifiableList(emotes);

    }

    String emoteMenuKey() {

        return emoteMenuKey;

    }

    /**
     * Counts the candidates per direction using the normalized keys addWalkingDirections writes; a
     * missing direction shows as 0.
     */
    String locomotionSummary() {

        return "forward=" + locomotion.getOrDefault("walkforward", Collections.emptyList()).size() +
                ", backward=" + locomotion.getOrDefault("walkbackward", Collections.emptyList()).size() +
                ", left=" + locomotion.getOrDefault("sidestepleft", Collections.emptyList()).size() +
                ", right=" + locomotion.getOrDefault("sidestepright", Collections.emptyList()).size() +
                ", sprint=" + locomotion.getOrDefault("runforward", Collections.emptyList()).size();

    }

    /**
     * Two-level lookup: a null map is skipped, and the second map is only read when the first has
     * no value for the key.
     */
    private static String first(Map<String, String> first, Map<String, String> second, String key) {

        String resolved = first == null ? null : first.get(key);

        return resolved != null ? resolved : second == null ? null : second.get(key);

    }

    private static String first(
            Map<String, String> first,
            Map<String, String> second,
            Map<String, String> third,
            String key) {

        // Three-level form built on the two-level one; the first non-null value wins.
        String resolved = first(first, second, key);

        return resolved != null ? resolved : third == null ? null : third.get(key);

    }

    private static String firstString(
            Map<String, String> first,
            Map<String, String> second,
            Map<String, String> third,
            String key) {

        return first(first, second, third, key);

    }

    /**
     * Same first-non-null rule for float maps; a stored value, even 0, stops the search.
     */
    private static Float firstFloat(
            Map<String, Float> first,
            Map<String, Float> second,
            String key) {

        Float resolved = first == null ? null : first.get(key);

        return resolved != null ? resolved : second == null ? null : second.get(key);

    }

    private static Float firstFloat(
            Map<String, Float> first,
            Map<String, Float> second,
            Map<String, Float> third,
            String key) {

        Float resolved = firstFloat(first, second, key);

        return resolved != null ? resolved : third == null ? null : third.get(key);

    }

    private static List<String> firstList(
            Map<String, List<String>> first,
            Map<String, List<String>> second,
            String key) {

        List<String> resolved = first == null ? null : first.get(key);

        return resolved != null ? resolved : second == null ? null : second.get(key);

    }

    private static List<String> firstList(
            Map<String, List<String>> first,
            Map<String, List<String>> second,
            Map<String, List<String>> third,
            String key) {

        List<String> resolved = firstList(first, second, key);

        return resolved != null ? resolved : third == null ? null : third.get(key);

    }

    private static LocomotionInfluence firstInfluence(
            Map<String, LocomotionInfluence> first,
            Map<String, LocomotionInfluence> second,
            String key) {

        LocomotionInfluence resolved = first == null ? null : first.get(key);

        return resolved != null ? resolved : second == null ? null : second.get(key);

    }

    /**
     * Three-level form used for items; the two-level form is used for the empty hand against the
     * defaults.
     */
    private static LocomotionInfluence firstInfluence(
            Map<String, LocomotionInfluence> first,
            Map<String, LocomotionInfluence> second,
            Map<String, LocomotionInfluence> third,
            String key) {

        LocomotionInfluence resolved = firstInfluence(first, second, key);

        return resolved != null ? resolved : third == null ? null : third.get(key);

    }

    /**
     * Entries without a type, or whose locomotion_influence is missing or cannot be read, leave
     * any earlier value for that type untouched.
     */
    private static void addInfluences(
            com.google.gson.JsonElement element,
            Map<String, LocomotionInfluence> destination) {

        if (element == null || !element.isJsonArray() || destination == null)

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))

                continue;

            LocomotionInfluence influence = locomotionInfluence(entry.get("locomotion_influence"));

            if (influence != null)

                destination.put(normalize(entry.get("type").getAsString()), influence);

        }

    }

    /**
     * One entry may supply both overlays and one_handed_overlays; the second is stored under the
     * type plus onehanded, the key the oneHanded lookup asks for.
     */
    private static void addOverlays(
            com.google.gson.JsonElement element,
            Map<String, List<OverlayBinding>> destination) {

        if (element == null || !element.isJsonArray() || destination == null)

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))

                continue;

            for (String field : new String[] { "overlays", "one_handed_overlays" })

                if (entry.has(field) && entry.get(field).isJsonArray()) {

                    String key = normalize(entry.get("type").getAsString())
                            + (field.equals("one_handed_overlays") ? "onehanded" : "");

                    // An empty overlays array is stored as an empty list, which stops the search
                    // and hides overlays from lower layers for that type.
                    destination.put(key, parseOverlays(entry.get(field)));

                }

        }

    }

    /**
     * Each overlay needs a non-blank name or clip; bone names are normalized so appliesTo can
     * compare them the same way, and a missing mode becomes ADDITIVE.
     */
    private static List<OverlayBinding> parseOverlays(com.google.gson.JsonElement value) {

        if (value == null || !value.isJsonArray())

            return List.of();

        ArrayList<OverlayBinding> parsed = new ArrayList<>();

        for (com.google.gson.JsonElement overlayValue : value.getAsJsonArray()) {

            JsonObject overlay = object(overlayValue);

            // A non-object element gives a null overlay and is skipped here before any field of it
            // is read.
            String name = overlay == null ? null : value(overlay, "name", "clip");

            if (name == null)

                continue;

            ArrayList<String> bones = new ArrayList<>();

            JsonArray boneArray = overlay.has("bones") && overlay.get("bones").isJsonArray()
                    ? overlay.getAsJsonArray("bones")
                    : null;

            if (boneArray != null)

                for (com.google.gson.JsonElement bone : boneArray)

                    if (bone.isJsonPrimitive())

                        bones.add(normalize(bone.getAsString()));

            parsed.add(new OverlayBinding(
                    name,
                    OverlayMode.from(value(overlay, "mode")),
                    Collections.unmodifiableList(bones)));

        }

        return Collections.unmodifiableList(parsed);

    }

    /**
     * Needs both type and a blending object; from and to are clamped to 0 to 1 with defaults 0 and
     * 1, duration comes from blending_progression and is never negative.
     */
    private static void addBlends(
            com.google.gson.JsonElement element,
            Map<String, BlendBinding> destination) {

        if (element == null || !element.isJsonArray() || destination == null)

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type") || !entry.has("blending"))

                continue;

            JsonObject blending = object(entry.get("blending"));

            if (blending == null)

                continue;

            float from = boundedFloat(blending, "from", 0.0F);

            float to = boundedFloat(blending, "to", 1.0F);

            float duration = positiveFloat(entry, "blending_progression", 0.0F);

            // Both a literal boolean and a compiled expression are kept for the condition; the
            // literal reads absent as true, and the expression falls back to the text true.
            boolean condition = literalBlendCondition(entry.get("blending_condition"));

            var conditionExpression = expression(entry, "blending_condition", "true");

            // blending_modifier defaults to 1 and is floored at 0; its expression falls back to
            // the text 1 when absent or not compilable.
            float modifier = nonNegativeFloat(entry, "blending_modifier", 1.0F);

            var modifierExpression = expression(entry, "blending_modifier", "1");

            destination.put(normalize(entry.get("type").getAsString()),

                    new BlendBinding(from,

                            to,

                            duration,

                            condition,

                            conditionExpression,

                            modifier,

                            modifierExpression));

        }

    }

    /**
     * A number outside 0 to 1 is clamped, so 1.4 gives 1; a string that is not a number throws
     * inside getAsFloat and yields the fallback.
     */
    private static float boundedFloat(
            JsonObject object,
            String field,
            float fallback) {

        if (object.has(field) && object.get(field).isJsonPrimitive())

            try {

                return Mth.clamp(object.get(field).getAsFloat(), 0.0F, 1.0F);

            } catch (RuntimeException ignored) {
            }

        return fallback;

    }

    /**
     * Despite its name zero is kept; negative values become 0, so -2 gives 0, and unreadable
     * values give the fallback.
     */
    private static float positiveFloat(
            JsonObject object,
            String field,
            float fallback) {

        if (object.has(field) && object.get(field).isJsonPrimitive())

            try {

                return Math.max(0.0F, object.get(field).getAsFloat());

            } catch (RuntimeException ignored) {
            }

        return fallback;

    }

    /**
     * Absent, null and non-primitive values count as true; booleans are taken as they are; other
     * text is false only when it normalizes to false, never or 0, so Never is false and speed > 1
     * is true.
     */
    private static boolean literalBlendCondition(com.google.gson.JsonElement value) {

        if (value == null || value.isJsonNull())

            return true;

        if (!value.isJsonPrimitive())

            return true;

        try {

            if (value.getAsJsonPrimitive().isBoolean())

                return value.getAsBoolean();

            String literal = normalize(value.getAsString());

            return !"false".equals(literal) && !"never".equals(literal) && !"0".equals(literal);

        } catch (RuntimeException ignored) {
        }

        return true;

    }

    /**
     * A timer is only recorded when the entry has timer_modifier or timer_condition, so other
     * entries never add a binding that would hide a lower layer's timer.
     */
    private static void addTimers(
            com.google.gson.JsonElement element,
            Map<String, TimerBinding> destination) {

        if (element == null || !element.isJsonArray() || destination == null)

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))

                continue;

            if (!entry.has("timer_modifier") && !entry.has("timer_condition"))

                continue;

            // The numeric modifier defaults to 1 and is floored at 0, while the expression keeps
            // the raw text, so an expression like var.speed * 2 is compiled even though the float
            // read fails and gives 1.
            float modifier = nonNegativeFloat(entry, "timer_modifier", 1.0F);

            boolean condition = literalBlendCondition(entry.get("timer_condition"));

            var modifierExpression = expression(entry, "timer_modifier", "1");

            var conditionExpression = expression(entry, "timer_condition", "true");

            destination.put(normalize(entry.get("type").getAsString()),

                    new TimerBinding(modifier,

                            condition,

                            modifierExpression,

                            conditionExpression));

        }

    }

    /**
     * Compiles the field text, or the fallback text when the field is absent; if compile yields
     * null the fallback is compiled instead. The location, such as type=walking,
     * field=timer_modifier, is passed to compile with both texts.
     */
    private static AnimationExpression.Expression expression(
            JsonObject entry,
            String field,
            String fallback) {

        String text = value(entry, field);

        String location = "type=" + value(entry, "type") + ", field=" + field;

        AnimationExpression.Expression parsed = AnimationExpression.compile(text == null ? fallback : text, location);

        return parsed == null ? AnimationExpression.compile(fallback, location) : parsed;

    }

    /**
     * Expects an array of objects; within each object only keys starting with var. or varb. after
     * lowercasing become variables, and varb. marks a boolean one.
     */
    private void addVariables(com.google.gson.JsonElement element) {

        if (element == null || !element.isJsonArray())

            return;

        for (com.google.gson.JsonElement blockValue : element.getAsJsonArray()) {

            JsonObject block = object(blockValue);

            if (block == null)

                continue;

            for (Map.Entry<String, com.google.gson.JsonElement> entry : block.entrySet()) {

                String name = entry.getKey().toLowerCase(Locale.ROOT);

                boolean bool = name.startsWith("varb.");

                if (!bool && !name.startsWith("var."))

                    continue;

                // Non-primitive values give a null source; in every case a null compile result is
                // replaced by a constant false for boolean variables or 0 for numeric ones.
                String source = entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : null;

                String location = "variables." + name;

                AnimationExpression.Expression parsed = AnimationExpression.compile(source, location);

                if (parsed == null)

                    parsed = AnimationExpression.compile(bool ? "false" : "0", location);

                variables.add(new VariableBinding(name,

                        bool,

                        parsed,

                        variableReferences(source)));

            }

        }

    }

    /**
     * Lowercases the source and collects each var. or varb. name once, in first-appearance order;
     * null source gives an empty set.
     */
    private static Set<String> variableReferences(String source) {
        if (source == null)

            return Collections.emptySet();

        Set<String> references = new LinkedHashSet<>();

        Matcher matcher = VARIABLE_REFERENCE.matcher(source.toLowerCase(Locale.ROOT));

        while (matcher.find())

            references.add(matcher.group());

        return Collections.unmodifiableSet(references);

    }

    /**
     * Same rules as positiveFloat: negative values become 0 and unreadable values give the
     * fallback.
     */
    private static float nonNegativeFloat(
            JsonObject object, String field, float fallback) {

        if (object.has(field) && object.get(field).isJsonPrimitive())

            try {

                return Math.max(0.0F, object.get(field).getAsFloat());

            } catch (RuntimeException ignored) {
            }

        return fallback;

    }

    /**
     * A plain number sets walk, sprint and jump alike with transition 1 and handOnly false. In an
     * object, default feeds walk, sprint and jump; walking and run are accepted aliases. Example:
     * default 50 and sprint 0.2 give walk 0.5, sprint 0.2, jump 0.5.
     */
    private static LocomotionInfluence locomotionInfluence(com.google.gson.JsonElement element) {

        if (element == null || element.isJsonNull())

            return null;

        if (element.isJsonPrimitive())

            try {

                float value = normalizeLocomotionInfluence(element.getAsFloat());

                return new LocomotionInfluence(value, value, value, false);

            } catch (RuntimeException ignored) {
                // A primitive that is not a number, such as a string that does not parse, yields
                // no influence rather than a default one.
                return null;
            }

        JsonObject object = object(element);

        if (object == null)

            return null;

        float shared = normalizeLocomotionInfluence(number(object, "default", 1.0F));

        float walk = normalizeLocomotionInfluence(number(object, "walk", number(object, "walking", shared)));

        float sprint = normalizeLocomotionInfluence(number(object, "sprint", number(object, "run", shared)));

        float jump = normalizeLocomotionInfluence(number(object, "jump", shared));

        float transition = normalizeLocomotionInfluence(number(object, "transition", 1.0F));

        boolean handOnly = optionalBoolean(object, "hand_only", false);

        return new LocomotionInfluence(walk, sprint, jump, transition, handOnly);

    }

    /**
     * Values above 1 are read as percentages: 50 gives 0.5, 1.5 gives 0.015 and 150 gives 1 after
     * clamping; 0.5 and 1 pass unchanged, negatives become 0, and NaN or infinity give 1.
     */
    private static float normalizeLocomotionInfluence(float value) {

        if (!Float.isFinite(value))

            return 1.0F;

        if (value > 1.0F)

            value /= 100.0F;

        return Mth.clamp(value, 0.0F, 1.0F);

    }

    private static void addEntries(com.google.gson.JsonElement element, Map<String, String> destination) {
        addEntries(element, destination, null, null, null, null, null, null, null);
    }

    /**
     * Stores the raw percentage as given, without clamping; retriggerProgress does the scaling.
     * Non-numeric values are skipped.
     */
    private static void addRetriggerProgress(
            com.google.gson.JsonElement element,
            Map<String, Float> destination) {

        if (destination == null || element == null || !element.isJsonArray())

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type")
                    || !entry.has("retrigger_progress"))

                continue;

            try {

                destination.put(normalize(entry.get("type").getAsString()),
                        entry.get("retrigger_progress").getAsFloat());

            } catch (RuntimeException ignored) {
            }

        }

    }

    private static void addEntries(com.google.gson.JsonElement element, Map<String, String> destination,
            Map<String, String> idles) {
        addEntries(element, destination, idles, null, null, null, null, null, null);
    }

    /**
     * Any map argument may be null, which means the calling section does not collect that kind of
     * data; every setter either checks for null or is only reached when its map is supplied.
     */
    private static void addEntries(com.google.gson.JsonElement element, Map<String, String> destination,
            Map<String, String> idles, Map<String, String> effects, Map<String, Float> scales,
            Map<String, Float> numericSettings, Map<String, String> stringSettings,
            Map<String, List<String>> variants, Map<String, List<LocomotionBinding>> locomotion) {

        if (element == null || !element.isJsonArray())
            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {
            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))
                continue;

            // The type is normalized once here, and every key built below starts from this
            // normalized form.
            String type = normalize(entry.get("type").getAsString());

            if (stringSettings != null) {

                // waist_blend and one_handed are kept for every type, as raw clip names under keys
                // like posewaistblend.
                addAnimationSetting(entry, type, "waist_blend", stringSettings);

                addAnimationSetting(entry, type, "one_handed", stringSettings);

            }

            // itemsequence entries carry only settings; continue keeps them from being stored as a
            // clip.
            if ("itemsequence".equals(type)) {

                if (stringSettings != null)

                    addStringSetting(entry, type, "behavior", stringSettings);

                for (String field : new String[] {
                        "charge_ticks",
                        "minimum_charge_ticks",
                        "charge_height",
                        "smash_distance",
                        "transition_seconds",
                        "locomotion_retain",
                        "moving_legs_influence",
                        "legs_locomotion_retain" })

                    addNumericSetting(entry, type, field, numericSettings);

                continue;

            }

            // Sequence types do not continue, so their first clip is still stored by the generic
            // branch further down, alongside the var_N list built by addSequences.
            if (type.startsWith("sequence")) {

                addNumericSetting(entry, type, "transition_seconds", numericSettings);

                addNumericSetting(entry, type, "locomotion_retain", numericSettings);

                addNumericSetting(entry, type, "start_at_end", numericSettings);

                addNumericSetting(entry, type, "moving_legs_influence", numericSettings);

                addNumericSetting(entry, type, "legs_locomotion_retain", numericSettings);

                addBooleanSetting(entry, type, "over_idle", numericSettings);

            }

            // Set.of builds the lookup set on each pass; these four types additionally read their
            // transition and retain tuning.
            if (Set.of("useitem", "pose", "shieldhit", "shieldbreak").contains(type))

                for (String field : new String[] { "transition_seconds", "locomotion_retain", "moving_legs_influence" })

                    addNumericSetting(entry, type, field, numericSettings);

            // Read for every type that reaches this point, stored as the type followed by
            // fencebalanceinfluence.
            addNumericSetting(entry, type, "fence_balance_influence", numericSettings);

            // The arm swing flag lives inside the locomotion_influence object of the pose entry,
            // not on the entry itself.
            if ("pose".equals(type))

                addArmSwingSuppression(
                        object(entry.get("locomotion_influence")), type, numericSettings);

            if (type.equals("landing")
                    || type.equals("crouch")
                    || type.equals("runstop")
                    || type.equals("shieldhit")
                    || type.equals("shieldbreak"))

                addBooleanSetting(entry, type, "additive", numericSettings);

            // turninplace stores mode, a clip template, left and right clips and their additive
            // layers; left_overlay and right_overlay only stand in when left_add or right_add is
            // absent.
            if ("turninplace".equals(type)) {

                if (stringSettings != null) {

                    addStringSetting(entry, type, "mode", stringSettings);

                    String template = value(entry, "name", "clip");

                    if (template != null)

                        stringSettings.put(type + "clip", template);

                    addAnimationSetting(entry, type, "left", stringSettings);

                    addAnimationSetting(entry, type, "right", stringSettings);

                    if (!entry.has("left_add")) {

                        String alias = value(entry, "left_overlay");

                        if (alias != null)

                            stringSettings.put(type + "leftadd", alias);

                    }

                    if (!entry.has("right_add")) {

                        String alias = value(entry, "right_overlay");

                        if (alias != null)

                            stringSettings.put(type + "rightadd", alias);

                    }

                    addAnimationSetting(entry, type, "left_add", stringSettings);

                    addAnimationSetting(entry, type, "right_add", stringSettings);

                }

                // enabled is only read as a real boolean and stored as 1 or 0 under
                // turninplaceenabled.
                if (numericSettings != null && entry.has("enabled")
                        && entry.get("enabled").isJsonPrimitive()
                        && entry.getAsJsonPrimitive("enabled").isBoolean())

                    numericSettings.put(type + "enabled",
                            entry.get("enabled").getAsBoolean() ? 1.0F : 0.0F);

                for (String field : new String[] {
                        "reference_degrees",
                        "double_turn_degrees",
                        "minimum_turn_degrees",
                        "turn_delay_seconds",
                        "look_idle_seconds",
                        "fade_out_seconds" })

                    addNumericSetting(entry, type, field, numericSettings);

                continue;

            }

            // Only the default section passes a locomotion map, so walking entries elsewhere are
            // skipped entirely by the continue.
            if ("walking".equals(type)) {

                if (locomotion != null)

                    addWalking(entry, destination, numericSettings, locomotion);

                continue;

            }

            if ("crawling".equals(type)) {

                if (locomotion != null)

                    addCrawling(entry, destination, locomotion);

                continue;

            }

            // Each put stores the first non-blank field under a normalized key, so
            // swimming_surface becomes swimmingsurface and takes surface, or overwater when
            // surface is absent.
            if ("swimming".equals(type)) {

                put(destination, "swimming_surface", entry, "surface", "overwater");

                put(destination, "swimming_underwater", entry, "underwater");

                put(destination, "swimming_vertical", entry, "vertical");

                addNumericSetting(entry, type, "surface_visual_depth", numericSettings);

                addNumericSetting(entry, type, "surface_body_depth", numericSettings);

                addNumericSetting(entry, type, "surface_grace_distance", numericSettings);

                addNumericSetting(entry, type, "vertical_tilt_degrees", numericSettings);

                addNumericSetting(entry, type, "sprint_playback_multiplier", numericSettings);

                addTimerSettings(entry, type, effects, scales);

                continue;

            }

            if ("waterdive".equals(type)) {

                put(destination, "water_dive_air", entry, "air", "entry");

                put(destination, "water_dive_contact", entry, "contact", "pose");

                put(destination, "water_dive_loop", entry, "loop");

                put(destination, "water_dive_alternate_air", entry, "alternate_air");

                put(destination, "water_dive_alternate_loop", entry, "alternate_loop");

                put(destination, "water_dive_sneak_air", entry, "sneak_air");

                put(destination, "water_dive_sneak_loop", entry, "sneak_loop");

                put(destination, "water_dive_late_sneak_air", entry, "late_sneak_air");

                put(destination, "water_dive_late_sneak_loop", entry, "late_sneak_loop");

                addNumericSetting(entry, type, "alternate_chance", numericSettings);

                addNumericSetting(entry, type, "sneak_window_seconds", numericSettings);

                addNumericSetting(entry, type, "trigger_distance", numericSettings);

                // Blend times go through the finite variant, so an unbounded value such as
                // Infinity is not stored.
                addFiniteNumericSetting(entry, type, "entry_blend_seconds", numericSettings);

                addFiniteNumericSetting(entry, type, "swim_blend_seconds", numericSettings);

                continue;

            }

            if ("lavadive".equals(type)) {

                put(destination, "lava_dive_pose", entry, "pose");

                put(destination, "lava_dive_air_effect", entry, "air_effect");

                put(destination, "lava_dive_contact_effect", entry, "contact_effect");

                addNumericSetting(entry, type, "trigger_distance", numericSettings);

                continue;

            }

            if ("elytra".equals(type)) {

                put(destination, "elytra_normal", entry, "normal", "loop");

                put(destination, "elytra_high_speed", entry, "high_speed");

                put(destination, "elytra_rotate", entry, "rotate", "pose");

                put(destination, "elytra_firework_use", entry, "firework_use");

                put(destination, "elytra_firework_hold", entry, "firework_hold");

                addCameraSettings(entry, type, numericSettings);

                addNumericSetting(entry, type, "high_speed_threshold", numericSettings);

                addNumericSetting(entry, type, "bank_degrees", numericSettings);

                addNumericSetting(entry, type, "bank_sensitivity", numericSettings);

                addNumericSetting(entry, type, "bank_response", numericSettings);

                continue;

            }

            // The plain falling clip comes from normal, else name; free fall and effect clips each
            // accept an alias.
            if ("falling".equals(type)) {

                put(destination, "falling", entry, "normal", "name");

                put(destination, "falling_free_fall", entry, "free_fall", "high_speed");

                put(destination, "falling_effect", entry, "effect", "fall_effect");

                addNumericSetting(entry, type, "trigger_distance", numericSettings);

                addNumericSetting(entry, type, "free_fall_distance", numericSettings);

                addNumericSetting(entry, type, "free_fall_velocity", numericSettings);

                addNumericSetting(entry, type, "effect_distance", numericSettings);

                addNumericSetting(entry, type, "effect_velocity", numericSettings);

                addFiniteNumericSetting(entry, type, "blend_in_response", numericSettings);

                continue;

            }

            if ("landing".equals(type)) {

                // The two keys read the same two fields in opposite order: landing prefers name
                // and landing_light prefers light, so a single field fills both.
                put(destination, "landing", entry, "name", "light");

                put(destination, "landing_light", entry, "light", "name");

                put(destination, "landing_medium", entry, "medium");

                put(destination, "landing_heavy", entry, "heavy");

                addNumericSetting(entry, type, "medium_distance", numericSettings);

                addNumericSetting(entry, type, "heavy_distance", numericSettings);

                addNumericSetting(entry, type, "medium_velocity", numericSettings);

                addNumericSetting(entry, type, "heavy_velocity", numericSettings);

                addFiniteNumericSetting(entry, type, "full_strength_distance", numericSettings);

                addNumericSetting(entry, type, "full_strength_distance", numericSettings);

                addNumericSetting(entry, type, "full_strength_velocity", numericSettings);

                continue;

            }

            if ("jump".equals(type)) {

                // Each family object supplies left, right and landing clips under keys like
                // jumprunningleft; the flat fields below fill jumpleft, jumpright and jumplanding.
                for (String family : new String[] { "running", "moving", "idle" }) {

                    JsonObject clips = object(entry.get(family));

                    if (clips != null) {

                        put(destination, "jump_" + family + "_left", clips, "left");

                        put(destination, "jump_" + family + "_right", clips, "right");

                        put(destination, "jump_" + family + "_landing", clips, "landing");

                    }

                }

                put(destination, "jump_left", entry, "left");

                put(destination, "jump_right", entry, "right");

                put(destination, "jump_landing", entry, "landing");

                addFiniteNumericSetting(entry, type, "landing_before_seconds", numericSettings);

                continue;

            }

            // runstop entries reuse the same reader as the stop object nested in a sprint block,
            // so both write the same runstop keys.
            if ("runstop".equals(type)) {

                addRunStop(entry, destination, numericSettings);

                continue;

            }

            if ("crossbow".equals(type)) {

                put(destination, "crossbow_charge", entry, "charge");

                put(destination, "crossbow_charge_idle", entry, "charge_idle");

                put(destination, "crossbow_idle", entry, "idle");

                put(destination, "crossbow_charged", entry, "charged");

                put(destination, "crossbow_shoot", entry, "shoot");

                continue;

            }

            if ("spear".equals(type)) {

                put(destination, "spear_charge", entry, "charge", "name");

                put(destination, "spear_attack", entry, "attack", "release");

                addNumericSetting(entry, type, "minimum_charge_ticks", numericSettings);

                addNumericSetting(entry, type, "attack_ready_threshold", numericSettings);

                continue;

            }

            if ("trident".equals(type)) {

                put(destination, "trident_charge", entry, "charge", "name");

                put(destination, "trident_release", entry, "release", "throw");

                addNumericSetting(entry, type, "minimum_charge_ticks", numericSettings);

                continue;

            }

            // throw, name and release are tried in that order for the single throwablethrow clip.
            if ("throwable".equals(type)) {

                put(destination, "throwable_throw", entry, "throw", "name", "release");

                continue;

            }

            if ("pose".equals(type)) {

                put(destination, "pose", entry, "name", "pose", "clip", "idle");

                addNumericSetting(entry, type, "pose_duration", numericSettings);

                continue;

            }

            if ("mapview".equals(type)) {

                put(destination, "map_view_pose", entry, "pose", "name", "clip");

                addNumericSetting(entry, type, "look_down_enter", numericSettings);

                addNumericSetting(entry, type, "look_down_exit", numericSettings);

                addCameraSettings(entry, type, numericSettings);

                continue;

            }

            if ("proximitycamera".equals(type)) {

                addCameraSettings(entry, type, numericSettings);

                addNumericSetting(entry, type, "instant_distance", numericSettings);

                addNumericSetting(entry, type, "enter_distance", numericSettings);

                addNumericSetting(entry, type, "exit_distance", numericSettings);

                addNumericSetting(entry, type, "mining_hold_seconds", numericSettings);

                addNumericSetting(entry, type, "blend_in_response", numericSettings);

                addNumericSetting(entry, type, "blend_out_response", numericSettings);

                continue;

            }

            if ("bowandcrossbowcamerafix".equals(type)) {

                addCameraSettings(entry, type, numericSettings);

                continue;

            }

            // These two types keep their clip under the type itself and also accept timer and
            // camera settings.
            if ("fence".equals(type) || "climbing".equals(type)) {

                put(destination, type, entry, "pose", "name", "clip", "idle");

                addTimerSettings(entry, type, effects, scales);

                addCameraSettings(entry, type, numericSettings);

                continue;

            }

            if ("itemchange".equals(type)) {

                put(destination, "item_change", entry, "name", "clip", "pose");

                continue;

            }

            if ("lowhunger".equals(type)) {

                put(destination, "status_low_hunger", entry, "name", "looping");

                addNumericSetting(entry, type, "food_level_at_most", numericSettings);

                continue;

            }

            if ("cold".equals(type)) {

                put(destination, "cold", entry, "name", "clip");

                addNumericSetting(entry, type, "trigger_progress", numericSettings);

                addNumericSetting(entry, type, "reset_progress", numericSettings);

                continue;

            }

            if ("musiclistening".equals(type)) {

                put(destination, "music_listening", entry, "loop", "name", "clip");

                addNumericSetting(entry, type, "radius", numericSettings);

                addNumericSetting(entry, type, "scan_interval_ticks", numericSettings);

                addNumericSetting(entry, type, "start_delay_seconds", numericSettings);

                addNumericSetting(entry, type, "movement_stop_delay_seconds", numericSettings);

                if (stringSettings != null) {

                    addStringSetting(entry, type, "source", stringSettings);

                    addStringSetting(entry, type, "item_hand", stringSettings);

                }

                continue;

            }

            if ("greeting".equals(type)) {

                if (variants != null)

                    addVariants(entry, type, variants, "variants", "animations");

                continue;

            }

            if ("idleevents".equals(type)) {

                if (variants != null)

                    addVariants(entry, type, variants, "variants", "animations");

                addNumericSetting(entry, type, "min_interval_seconds", numericSettings);

                addNumericSetting(entry, type, "max_interval_seconds", numericSettings);

                addNumericSetting(entry, type, "chance", numericSettings);

                continue;

            }

            // These types are handled by addBiomeEntries, addPassengerEntries and addEmoteEntries;
            // skipping them keeps their fields out of the clip and setting maps.
            if ("passengerstate".equals(type) || "mountstate".equals(type) || "sittingstate".equals(type)

                    || "emotes".equals(type) || "biome".equals(type) || "biomeanimation".equals(type))
                continue;

            // Generic case: the first non-blank of these fields becomes the clip for the type, so
            // an entry with both pose and name uses pose.
            String clip = value(entry, "pose", "looping", "name", "var_1", "start", "stage_1", "attack_1");

            if (clip != null) {
                destination.put(type, clip);
            }

            // Crouch entries can also name enter and exit clips, stored under crouchenter and
            // crouchexit.
            if ("crouch".equals(type)) {
                String enter = value(entry, "enter");
                String exit = value(entry, "exit");
                if (enter != null)
                    destination.put("crouchenter", enter);
                if (exit != null)
                    destination.put("crouchexit", exit);
            }

            if (idles != null) {
                String idle = value(entry, "idle");
                if (idle != null) {
                    idles.put(type, idle);
                }
            }

            // Generic types take timer_effect and timer_scale only when the section supplied those
            // maps.
            addTimerSettings(entry, type, effects, scales);

        }
    }

    /**
     * The name must match the clip text exactly as written in the JSON; it is not normalized.
     */
    String defaultOneHandedClip(String name) {

        return name == null ? null : defaultOneHandedClips.get(name);

    }

    /**
     * The action is normalized before the check, matching how types were recorded during indexing.
     */
    boolean hasDefaultType(String action) {

        return defaultAnimationTypes.contains(normalize(action));

    }

    private void indexOneHandedClips(
            com.google.gson.JsonElement element,
            String inherited) {

        indexOneHandedClips(element, inherited, false);

    }

    /**
     * Recursive walk: arrays pass context through unchanged; objects record their type, replace
     * the inherited one_handed value with their own, and recurse per field; strings are recorded
     * only when reached under a clip-naming key. Example: type pose with one_handed p1 and pose p2
     * maps p2 to p1.
     */
    private void indexOneHandedClips(
            com.google.gson.JsonElement element,

            String inherited,
            boolean names) {

        if (element == null)

            return;

        if (element.isJsonArray()) {

            for (com.google.gson.JsonElement child : element.getAsJsonArray())

                indexOneHandedClips(child, inherited, names);

            return;

        }

        if (element.isJsonObject()) {

            JsonObject object = element.getAsJsonObject();

            String type = value(object, "type");

            if (type != null)

                defaultAnimationTypes.add(normalize(type));

            // An object without its own one_handed keeps the value from its nearest ancestor, so
            // nested clip objects inherit it.
            String local = value(object, "one_handed");

            if (local == null)

                local = inherited;

            for (Map.Entry<String, com.google.gson.JsonElement> entry : object.entrySet()) {

                String key = entry.getKey();

                // The one_handed value and the overlay lists are not treated as clip names.
                if (key.equals("one_handed")
                        || key.equals("overlays") || key.equals("one_handed_overlays"))

                    continue;

                // Marks whether this field names clips; the flag travels through arrays, so
                // strings inside variants or clips arrays are indexed too, as are var_1, stage_2
                // and attack_3 style keys.
                boolean reference = Set.of("name",

                        "animation",

                        "clip",

                        "pose",

                        "base",

                        "idle",

                        "moving",

                        "loop",

                        "looping",

                        "normal",

                        "start",

                        "end",

                        "enter",

                        "entry",

                        "exit",

                        "charge",

                        "release",

                        "hold",

                        "shoot",

                        "throw",

                        "attack",

                        "event",

                        "surface",

                        "overwater",

                        "underwater",

                        "vertical",

                        "air",

                        "contact",

                        "alternate_air",

                        "alternate_loop",

                        "sneak_air",

                        "sneak_loop",

                        "late_sneak_air",

                        "late_sneak_loop",

                        "air_effect",

                        "contact_effect",

                        "high_speed",

                        "rotate",

                        "firework_use",

                        "firework_hold",

                        "free_fall",

                        "effect",

                        "fall_effect",

                        "light",

                        "medium",

                        "heavy",

                        "left",

                        "right",

                        "charge_idle",

                        "charged",

                        "to_idle",

                        "to_walk",

                        "walk",

                        "legacy",
                        "fast",

                        "variants",

                        "clips",

                        "animations").contains(key)

                        || key.matches("(?:var|stage|attack)_\\d+");

                indexOneHandedClips(entry.getValue(), local, reference);

            }

            return;

        }

        // A string is indexed only under a clip-naming key and only when some one_handed value is
        // in force; a later clip with the same name overwrites the earlier mapping.
        if (names && inherited != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString())

            defaultOneHandedClips.put(element.getAsString(), inherited);

    }

    /**
     * Stores the first non-blank of the given fields under the normalized action; nothing is
     * written when all are absent, so an earlier value survives.
     */
    private static void put(Map<String, String> destination, String logicalAction,

            JsonObject entry, String... fields) {

        String clip = value(entry, fields);

        if (clip != null)

            destination.put(normalize(logicalAction), clip);

    }

    /**
     * Collects var_1, var_2 and so on until the first missing or blank one, so var_1, var_2 and
     * var_4 give a two-clip list; an entry without var_1 adds nothing.
     */
    private static void addSequences(com.google.gson.JsonElement element,
            Map<String, List<String>> destination) {

        if (element == null || !element.isJsonArray() || destination == null)

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))

                continue;

            List<String> sequence = new ArrayList<>();

            for (int index = 1;; index++) {

                String clip = value(entry, "var_" + index);

                if (clip == null)

                    break;

                sequence.add(clip);

            }

            if (!sequence.isEmpty())

                destination.put(normalize(entry.get("type").getAsString()),

                        Collections.unmodifiableList(sequence));

        }

    }

    /**
     * Numeric strings such as 2.5 are accepted; booleans and other text throw inside getAsFloat
     * and are skipped, leaving any earlier value.
     */
    private static void addNumericSetting(JsonObject entry, String type, String field,
            Map<String, Float> settings) {

        if (settings == null || !entry.has(field)
                || !entry.get(field).isJsonPrimitive())

            return;

        try {

            settings.put(normalize(type) + normalize(field),
                    entry.get(field).getAsFloat());

        } catch (RuntimeException ignored) {
        }

    }

    /**
     * Same as addNumericSetting but NaN and infinite values are dropped, so the text Infinity
     * parses yet is not stored.
     */
    private static void addFiniteNumericSetting(
            JsonObject entry,
            String type,
            String field,
            Map<String, Float> settings) {

        if (settings == null || !entry.has(field)
                || !entry.get(field).isJsonPrimitive())

            return;

        try {

            float value = entry.get(field).getAsFloat();

            if (Float.isFinite(value))

                settings.put(normalize(type) + normalize(field), value);

        } catch (RuntimeException ignored) {
        }

    }

    /**
     * Left is bit 1 and right bit 2, so true or both give 3, false gives 0; the mask is stored as
     * a float under posedisablelocomotionarmswing.
     */
    private static void addArmSwingSuppression(
            JsonObject entry,
            String type,
            Map<String, Float> settings) {

        String field = "disable_arm_swing";

        if (settings == null || entry == null || !entry.has(field))

            return;

        com.google.gson.JsonElement value = entry.get(field);

        int mask;

        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())

            mask = value.getAsBoolean() ? 3 : 0;

        else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())

            mask = switch (value.getAsString().toLowerCase(Locale.ROOT)) {

                case "left" -> 1;

                case "right" -> 2;

                case "both" -> 3;

                // Any other string or a non-primitive value throws IllegalArgumentException, which
                // nothing in this class catches, so it leaves add.
                default -> throw new IllegalArgumentException(
                        "Compat " + field + ": expected left, right, both or a boolean");

            };

        else

            throw new IllegalArgumentException(
                    "Compat " + field + ": expected left, right, both or a boolean");

        settings.put(normalize(type) + normalize("disable_locomotion_arm_swing"), (float) mask);

    }

    /**
     * Only real JSON booleans are stored, as 1 or 0; text such as true in quotes is ignored.
     */
    private static void addBooleanSetting(JsonObject entry, String type, String field,
            Map<String, Float> settings) {

        if (settings == null || !entry.has(field)
                || !entry.get(field).isJsonPrimitive()
                || !entry.getAsJsonPrimitive(field).isBoolean())

            return;

        settings.put(normalize(type) + normalize(field),
                entry.get(field).getAsBoolean() ? 1F : 0F);

    }

    /**
     * The value is normalized as well as the key, so a behavior of Hold_Last is stored as
     * holdlast.
     */
    private static void addStringSetting(JsonObject entry, String type, String field,
            Map<String, String> settings) {

        String setting = value(entry, field);

        if (settings != null && setting != null)

            settings.put(normalize(type) + normalize(field), normalize(setting));

    }

    /**
     * Unlike addStringSetting, the value is kept as written because it names a clip.
     */
    private static void addAnimationSetting(JsonObject entry, String type, String field,
            Map<String, String> settings) {

        String setting = value(entry, field);

        if (settings != null && setting != null)

            settings.put(normalize(type) + normalize(field), setting);

    }

    /**
     * Uses the first field present; an array may hold strings or objects with name or clip, and a
     * single string is accepted. Blank names are dropped and an empty result stores nothing.
     */
    private static void addVariants(JsonObject entry, String type, Map<String, List<String>> destination,
            String... fields) {

        com.google.gson.JsonElement values = null;

        for (String field : fields)

            if (entry.has(field)) {

                values = entry.get(field);

                break;

            }

        if (values == null)

            return;

        List<String> clips = new ArrayList<>();

        if (values.isJsonArray())

            for (com.google.gson.JsonElement value : values.getAsJsonArray()) {

                JsonObject descriptor = object(value);

                String clip = value.isJsonPrimitive()

                        ? value.getAsString()

                        : descriptor == null ? null

                                : value(descriptor, "name", "clip");

                if (clip != null && !clip.isBlank())

                    clips.add(clip);

            }

        else if (values.isJsonPrimitive()) {

            String clip = values.getAsString();

            if (!clip.isBlank())

                clips.add(clip);

        }

        if (!clips.isEmpty())

            destination.put(normalize(type), Collections.unmodifiableList(clips));

    }

    /**
     * The effect name is normalized; the scale is floored at 0, so -1 gives 0; both are keyed by
     * the already normalized type.
     */
    private static void addTimerSettings(JsonObject entry, String type,
            Map<String, String> effects, Map<String, Float> scales) {

        if (effects != null) {

            String effect = value(entry, "timer_effect");

            if (effect != null)

                effects.put(type, normalize(effect));

        }

        if (scales != null && entry.has("timer_scale")
                && entry.get("timer_scale").isJsonPrimitive())

            try {

                scales.put(type, Math.max(0.0F, entry.get("timer_scale").getAsFloat()));

            } catch (RuntimeException ignored) {
            }

    }

    /**
     * Reads walking tuning first, then direction clips from directions, or from a data array of
     * sections, or from a data object; only the directions and data object forms see the top-level
     * sprint block.
     */
    private static void addWalking(JsonObject entry,

            Map<String, String> destination,

            Map<String, Float> numericSettings,

            Map<String, List<LocomotionBinding>> locomotion) {

        addNumericSetting(entry, "walking", "stride_blocks_per_cycle", numericSettings);

        addNumericSetting(entry, "walking", "sprint_stride_blocks_per_cycle", numericSettings);

        addNumericSetting(entry, "walking", "crouch_stride_blocks_per_cycle", numericSettings);

        addNumericSetting(entry, "walking", "max_cycles_per_second", numericSettings);

        addNumericSetting(entry, "walking", "sprint_max_cycles_per_second", numericSettings);

        addNumericSetting(entry, "walking", "crouch_max_cycles_per_second", numericSettings);

        addNumericSetting(entry, "walking", "minimum_displacement", numericSettings);

        addNumericSetting(entry, "walking", "maximum_displacement", numericSettings);

        // A boolean reverse_backward becomes 1 or 0; otherwise a number is tried under the same
        // key.
        if (entry.has("reverse_backward")
                && entry.get("reverse_backward").isJsonPrimitive()
                && entry.getAsJsonPrimitive("reverse_backward").isBoolean())

            numericSettings.put(normalize("walkingreverse_backward"),
                    entry.get("reverse_backward").getAsBoolean() ? 1F : 0F);

        else
            addNumericSetting(entry, "walking", "reverse_backward", numericSettings);

        addFiniteNumericSetting(entry, "walking",
                "amplitude_reference_speed", numericSettings);

        addFiniteNumericSetting(entry, "walking",
                "max_amplitude", numericSettings);

        put(destination, "walking_sprint_overlay", entry, "sprint_overlay");

        JsonObject directions = object(entry.get("directions"));

        if (directions != null) {

            addWalkingDirections(directions, object(entry.get("sprint")),

                    destination, numericSettings, locomotion);

            return;

        }

        com.google.gson.JsonElement data = entry.get("data");

        if (data != null && data.isJsonArray()) {

            for (com.google.gson.JsonElement section : data.getAsJsonArray()) {

                JsonObject sectionObject = object(section);

                if (sectionObject != null)

                    addWalkingDirections(sectionObject, null, destination, numericSettings, locomotion);

            }

            return;

        }

        directions = object(data);

        if (directions == null)

            return;

        addWalkingDirections(directions, object(entry.get("sprint")),

                destination, numericSettings, locomotion);

    }

    /**
     * Writes the four walking directions, then handles sprint, preferring a sprint block inside
     * the directions over the top-level one.
     */
    private static void addWalkingDirections(
            JsonObject directions,
            JsonObject topLevelSprint,
            Map<String, String> destination,
            Map<String, Float> numericSettings,
            Map<String, List<LocomotionBinding>> locomotion) {

        addDirection(directions, "forward", "walk_forward", destination, locomotion);

        addDirection(directions, "backward", "walk_backward", destination, locomotion);

        addDirection(directions, "left", "sidestep_left", destination, locomotion);

        addDirection(directions, "right", "sidestep_right", destination, locomotion);

        JsonObject sprint = object(directions.get("sprint"));

        if (sprint == null)

            sprint = topLevelSprint;

        if (sprint != null) {

            // When the sprint block has no usable entry_loop or second_stage clip, its forward
            // field is used as the plain runforward candidate list.
            if (!addSemanticSprintLoops(sprint, destination, numericSettings, locomotion))

                addDirection(sprint, "forward", "run_forward", destination, locomotion);

            // A start object supplies name or animation; otherwise sprint.start is read as a plain
            // clip.
            JsonObject start = object(sprint.get("start"));

            if (start != null)

                put(destination, "run_start", start, "name", "animation");

            else
                put(destination, "run_start", sprint, "start");

            JsonObject stop = object(sprint.get("stop"));

            if (stop != null)

                addRunStop(stop, destination, numericSettings);

        }

    }

    /**
     * Builds runforward candidates from entry_loop, second_stage and rare_loop. Example: duration
     * 2 and blend_to_second_stage 0.5 without rare give entry condition sprint_elapsed <= 2.5 with
     * weight 1 - smoothstep(2.0, 2.5, sprint_elapsed), and second stage sprint_elapsed >= 2.0 with
     * weight smoothstep(2.0, 2.5, sprint_elapsed).
     */
    private static boolean addSemanticSprintLoops(
            JsonObject sprint,
            Map<String, String> destination,
            Map<String, Float> numericSettings,
            Map<String, List<LocomotionBinding>> locomotion) {

        JsonObject entry = object(sprint.get("entry_loop"));

        JsonObject secondStage = object(sprint.get("second_stage"));

        if (entry == null && secondStage == null)

            return false;

        String entryClip = entry == null ? null : value(entry, "name", "clip");

        String secondStageClip = secondStage == null ? null : value(secondStage, "name", "clip");

        // Returns false when neither block names a clip, so the caller falls back to
        // sprint.forward.
        if (entryClip == null && secondStageClip == null)

            return false;

        float duration = Math.max(0.0F,

                entry == null ? 0.0F : number(entry, "duration", 0.0F));

        float blendDuration = Math.max(0.0F,

                entry == null ? 0.0F : number(entry, "blend_to_second_stage", 0.0F));

        float blendStart = duration;

        float blendEnd = duration + blendDuration;

        JsonObject rare = object(sprint.get("rare_loop"));

        String rareClip = rare == null ? null : value(rare, "name", "clip");

        // The rare loop chance is stored under runchance; entry duration under runentryduration,
        // used when entry_loop exists.
        if (rare != null)

            addNumericSetting(rare, "run", "chance", numericSettings);

        if (entry != null)

            numericSettings.put(normalize("run") + normalize("entry_duration"), duration);

        JsonObject transition = object(sprint.get("transition"));

        if (transition != null)

            put(destination, "run_stage_transition", transition, "name", "animation");

        List<LocomotionBinding> bindings = new ArrayList<>();

        if (entryClip != null) {

            // With a rare loop, the regular stages are gated on rare_run below 0.5 and weighted by
            // 1 - rare_run, leaving the rare clip alone above that point.
            String condition = rareClip == null
                    ? "sprint_elapsed <= " + blendEnd
                    : "rare_run < 0.5 && sprint_elapsed <= " + blendEnd;

            // A zero blend duration gives constant weight 1, without the rare_run factor; the
            // conditions alone then switch clips at the duration mark.
            String weight = blendDuration <= 0.0F
                    ? "1"
                    : (rareClip == null ? "" : "(1 - rare_run) * ") +
                            "(1 - smoothstep(" + blendStart + ", " + blendEnd + ", sprint_elapsed))";

            bindings.add(new LocomotionBinding(entryClip, condition, weight));

        }

        if (secondStageClip != null) {

            String condition = rareClip == null
                    ? "sprint_elapsed >= " + blendStart
                    : "rare_run < 0.5 && sprint_elapsed >= " + blendStart;

            String weight = blendDuration <= 0.0F
                    ? "1"
                    : (rareClip == null ? "" : "(1 - rare_run) * ") +
                            "smoothstep(" + blendStart + ", " + blendEnd
                            + ", sprint_elapsed)";

            bindings.add(new LocomotionBinding(secondStageClip, condition, weight));

            destination.put("runsecondstage", secondStageClip);

        }

        if (rareClip != null)

            bindings.add(new LocomotionBinding(rareClip, "rare_run >= 0.5", "rare_run"));

        if (bindings.isEmpty())

            return false;

        // The candidate list replaces any earlier runforward list, and the first candidate doubles
        // as the single runforward clip.
        locomotion.put("runforward", Collections.unmodifiableList(bindings));

        destination.put("runforward", bindings.getFirst().clip());

        return true;

    }

    /**
     * Stop clips accept aliases (to_idle, idle, name for the idle stop; to_walk, walk for the walk
     * stop); numeric tuning is stored under keys like runstopminimumspeed.
     */
    private static void addRunStop(
            JsonObject stop,
            Map<String, String> destination,
            Map<String, Float> numericSettings) {

        put(destination, "run_stop_idle", stop, "to_idle", "idle", "name");

        put(destination, "run_stop_walk", stop, "to_walk", "walk");

        put(destination, "run_stop_legacy", stop, "legacy");

        addNumericSetting(stop, "run_stop", "minimum_speed", numericSettings);

        addNumericSetting(stop, "run_stop", "walk_speed", numericSettings);

        addNumericSetting(stop, "run_stop", "minimum_drop", numericSettings);

        addBooleanSetting(stop, "run_stop", "additive", numericSettings);

    }

    /**
     * Reads a camera object under the entry and stores horizontal, vertical, depth, fov and
     * response under the type prefix, such as elytrafov.
     */
    private static void addCameraSettings(JsonObject entry, String type,
            Map<String, Float> numericSettings) {

        if (numericSettings == null)

            return;

        JsonObject camera = object(entry.get("camera"));

        if (camera == null)

            return;

        addNumericSetting(camera, type, "horizontal", numericSettings);

        addNumericSetting(camera, type, "vertical", numericSettings);

        addNumericSetting(camera, type, "depth", numericSettings);

        addNumericSetting(camera, type, "fov", numericSettings);

        addNumericSetting(camera, type, "response", numericSettings);

    }

    /**
     * Takes directions, else a data object; unlike walking, a data array is not read here.
     */
    private static void addCrawling(JsonObject entry, Map<String, String> destination,
            Map<String, List<LocomotionBinding>> locomotion) {

        JsonObject directions = object(entry.get("directions"));

        if (directions == null)

            directions = object(entry.get("data"));

        if (directions == null)

            return;

        addDirection(directions, "forward", "crawl_forward", destination, locomotion);

        addDirection(directions, "backward", "crawl_backward", destination, locomotion);

        addDirection(directions, "left", "crawl_left", destination, locomotion);

        addDirection(directions, "right", "crawl_right", destination, locomotion);

    }

    /**
     * A direction may be one clip or an array of candidates; invalid candidates are dropped, and
     * when none remain nothing is written, so earlier values stay.
     */
    private static void addDirection(JsonObject source, String field, String logicalAction,
            Map<String, String> destination, Map<String, List<LocomotionBinding>> locomotion) {

        com.google.gson.JsonElement value = source.get(field);

        if (value == null)

            return;

        List<LocomotionBinding> bindings = new ArrayList<>();

        if (value.isJsonArray())

            for (com.google.gson.JsonElement entry : value.getAsJsonArray())

                addLocomotionBinding(entry, bindings);

        else
            addLocomotionBinding(value, bindings);

        if (bindings.isEmpty())

            return;

        String normalizedAction = normalize(logicalAction);

        locomotion.put(normalizedAction, Collections.unmodifiableList(bindings));

        // The first candidate's clip is also stored as the plain clip, so resolve still gets one
        // name for the direction.
        destination.put(normalizedAction, bindings.getFirst().clip());

    }

    /**
     * A string gives a clip with no condition or weight; an object supplies the clip from pose,
     * looping, name or var_1, plus optional condition, weight, overlays, reverse and add clip.
     */
    private static void addLocomotionBinding(com.google.gson.JsonElement value, List<LocomotionBinding> bindings) {

        JsonObject descriptor = object(value);

        String clip = value != null && value.isJsonPrimitive()
                ? value.getAsString()
                : descriptor == null ? null
                        : value(descriptor, "pose", "looping", "name", "var_1");

        if (clip == null || clip.isBlank())

            return;

        String condition = descriptor == null ? null
                : value(descriptor, "when", "blending_condition", "condition");

        String effect = descriptor == null ? null
                : value(descriptor, "weight", "blending_effect", "effect");

        bindings.add(new LocomotionBinding(clip,
                condition,
                effect,
                descriptor == null ? List.of() : parseOverlays(descriptor.get("overlays")),
                descriptor != null && bool(descriptor, "reverse", false),
                descriptor == null ? null : value(descriptor, "add")));

    }

    /**
     * Each biome entry gets an id equal to its list position when added, unique within this
     * instance across add calls.
     */
    private void addBiomeEntries(com.google.gson.JsonElement element) {

        if (element == null || !element.isJsonArray())

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))

                continue;

            String type = normalize(entry.get("type").getAsString());

            if (!"biome".equals(type) && !"biomeanimation".equals(type))

                continue;

            List<BiomeSelector> selectors = biomeSelectors(entry.get("biomes"));

            String pose = value(entry, "pose");

            String event = value(entry, "event", "name");

            float minimumTemperature = number(entry, "temperature_min", Float.NEGATIVE_INFINITY);

            float maximumTemperature = number(entry, "temperature_max", Float.POSITIVE_INFINITY);

            // Intervals default to 15 and 30 seconds; the maximum is raised to the minimum, so min
            // 40 with max 20 gives 40 for both. Chance is clamped to 0 to 1.
            float minimumSeconds = Math.max(0.0F, number(entry, "min_interval_seconds", 15.0F));

            float maximumSeconds = Math.max(minimumSeconds, number(entry, "max_interval_seconds", 30.0F));

            float chance = Math.max(0.0F, Math.min(1.0F, number(entry, "chance", 1.0F)));

            boolean eventWhileMoving = bool(entry, "event_while_moving", false);

            String poseLayer = normalizedLayer(value(entry, "pose_layer"), "fullbody");

            String eventLayer = normalizedLayer(value(entry, "event_layer"), "upperbody");

            // Entries with neither pose nor event are dropped only after parsing, so they use no
            // id.
            if (pose == null && event == null)

                continue;

            biomes.add(new BiomeBinding(biomes.size(),
                    Collections.unmodifiableList(selectors),
                    minimumTemperature,
                    maximumTemperature,
                    pose,
                    poseLayer,
                    event,
                    eventLayer,
                    minimumSeconds,
                    maximumSeconds,
                    chance,
                    eventWhileMoving));

        }

    }

    private void addPassengerEntries(com.google.gson.JsonElement element) {

        if (element == null || !element.isJsonArray())

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null || !entry.has("type"))

                continue;

            String type = normalize(entry.get("type").getAsString());

            if (!"passengerstate".equals(type) && !"mountstate".equals(type)
                    && !"sittingstate".equals(type))

                continue;

            // entities is preferred; mounts is read only when entities yields no names, and
            // entries with neither are dropped.
            List<String> entities = stringList(entry.get("entities"));

            if (entities.isEmpty())

                entities = stringList(entry.get("mounts"));

            if (entities.isEmpty())

                continue;

            String pose = value(entry, "pose", "base");

            String idle = value(entry, "idle");

            String moving = value(entry, "moving", "sprint", "fast");

            if (pose == null && idle == null && moving == null)

                continue;

            // Speed threshold is floored at 0.001; idle strength is clamped to 0 to 1, with NaN or
            // infinity becoming 1.
            float threshold = Math.max(0.001F, number(entry, "speed_threshold", 0.12F));

            float idleStrength = number(entry, "idle_strength", 1.0F);

            idleStrength = Float.isFinite(idleStrength) ? Math.max(0.0F, Math.min(1.0F, idleStrength)) : 1.0F;

            JsonObject camera = object(entry.get("camera"));

            // Camera values default to NaN when absent, including when there is no camera object,
            // since number accepts a null object; response defaults to 4 and is floored at 0.1.
            float cameraHorizontal = number(camera, "horizontal", Float.NaN);

            float cameraVertical = number(camera, "vertical", Float.NaN);

            float cameraDepth = number(camera, "depth", Float.NaN);

            float cameraFov = number(camera, "fov", Float.NaN);

            float cameraResponse = Math.max(0.1F, number(camera, "response", 4.0F));

            JsonObject dynamics = object(entry.get("dynamics"));

            // Dynamics defaults: no vertical offset, no bank or tilt, sensitivities 1 and 4,
            // response 5 floored at 0.1.
            float riderVerticalOffset = number(dynamics, "rider_vertical_offset", 0.0F);

            float bankDegrees = Math.max(0.0F, number(dynamics, "bank_degrees", 0.0F));

            float bankSensitivity = Math.max(0.0F, number(dynamics, "bank_sensitivity", 1.0F));

            float verticalTiltDegrees = Math.max(0.0F, number(dynamics, "vertical_tilt_degrees", 0.0F));

            float verticalSensitivity = Math.max(0.0F, number(dynamics, "vertical_sensitivity", 4.0F));

            float tiltResponse = Math.max(0.1F, number(dynamics, "response", 5.0F));

            passengers.add(new PassengerBinding(

                    passengers.size(),

                    Collections.unmodifiableList(entities),

                    pose,

                    idle,

                    moving,

                    threshold,

                    cameraHorizontal,

                    cameraVertical,

                    cameraDepth,

                    cameraFov,

                    cameraResponse,

                    riderVerticalOffset,

                    bankDegrees,

                    bankSensitivity,

                    verticalTiltDegrees,

                    verticalSensitivity,

                    tiltResponse,

                    idleStrength));

        }

    }

    private void addEmoteEntries(com.google.gson.JsonElement element) {

        if (element == null || !element.isJsonArray())

            return;

        for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

            JsonObject entry = object(value);

            if (entry == null
                    || !entry.has("type")
                    || !"emotes".equals(normalize(entry.get("type").getAsString())))

                continue;

            // The first non-blank of menu_key, keybind and key wins within an entry; each later
            // entry that sets one replaces the stored key.
            String configuredMenuKey = value(entry, "menu_key", "keybind", "key");

            if (configuredMenuKey != null)

                emoteMenuKey = configuredMenuKey;

            // Emote definitions come from entries, or from emotes when entries is absent; a
            // non-array value skips the whole block.
            com.google.gson.JsonElement definitions = entry.get("entries");

            if (definitions == null)

                definitions = entry.get("emotes");

            if (definitions == null || !definitions.isJsonArray())

                continue;

            for (com.google.gson.JsonElement definitionValue : definitions.getAsJsonArray()) {

                JsonObject definition = object(definitionValue);

                if (definition == null)

                    continue;

                String animation = value(definition, "animation", "name", "clip");

                if (animation == null)

                    continue;

                // Missing id falls back to the animation name, and missing display name to the id;
                // a missing keybind becomes UNKNOWN.
                String id = value(definition, "id");

                if (id == null)

                    id = animation;

                String displayName = value(definition, "display_name", "label", "title");

                if (displayName == null)

                    displayName = id;

                String key = value(definition, "keybind", "key");

                if (key == null)

                    key = "UNKNOWN";

                String face = value(definition, "face", "expression");

                emotes.add(new EmoteBinding(id, displayName, animation, key, face));

            }

        }

    }

    /**
     * Accepts an array or a single string; blank items are dropped and the rest are trimmed and
     * lowercased. Always returns a new list, possibly empty.
     */
    private static List<String> stringList(
            com.google.gson.JsonElement element) {

        List<String> result = new ArrayList<>();

        if (element == null
                || element.isJsonNull())

            return result;

        if (element.isJsonArray())

            for (com.google.gson.JsonElement value : element.getAsJsonArray()) {

                if (value.isJsonPrimitive() && !value.getAsString().isBlank())

                    result.add(value.getAsString().trim()
                            .toLowerCase(Locale.ROOT));

            }

        else if (element.isJsonPrimitive() && !element.getAsString().isBlank())

            result.add(element.getAsString().trim()
                    .toLowerCase(Locale.ROOT));

        return result;

    }

    private static List<BiomeSelector> biomeSelectors(
            com.google.gson.JsonElement element) {

        List<BiomeSelector> selectors = new ArrayList<>();

        if (element == null
                || element.isJsonNull())

            return selectors;

        if (element.isJsonArray())

            for (com.google.gson.JsonElement value : element.getAsJsonArray())

                addBiomeSelector(value, selectors);

        else
            addBiomeSelector(element, selectors);

        return selectors;

    }

    /**
     * A leading # selects a biome tag, so #minecraft:is_ocean becomes a tag selector and
     * minecraft:plains an exact id; text that ResourceLocation.tryParse rejects is dropped.
     */
    private static void addBiomeSelector(
            com.google.gson.JsonElement value,
            List<BiomeSelector> selectors) {

        if (value == null || !value.isJsonPrimitive())

            return;

        String raw = value.getAsString().trim();

        boolean tag = raw.startsWith("#");

        ResourceLocation id = ResourceLocation.tryParse(
                tag ? raw.substring(1) : raw);

        if (id != null)

            selectors.add(new BiomeSelector(id, tag));

    }

    /**
     * A null object, missing field, non-primitive value or unparseable text all give the fallback.
     */
    private static float number(
            JsonObject object,
            String field,
            float fallback) {

        if (object == null || !object.has(field)
                || !object.get(field).isJsonPrimitive())

            return fallback;

        try {

            return object.get(field).getAsFloat();

        } catch (RuntimeException ignored) {

            return fallback;

        }

    }

    private static void putOptionalBoolean(
            Map<String, Boolean> destination,
            String key,
            JsonObject object,
            String field) {

        Boolean value = optionalBoolean(object, field, null);

        if (value != null)

            destination.put(key, value);

    }

    /**
     * A non-boolean primitive goes through Gson's string conversion, so the text true in any case
     * reads as true and any other text or number, including 1, reads as false.
     */
    private static Boolean optionalBoolean(
            JsonObject object,
            String field,
            Boolean fallback) {

        if (object == null || !object.has(field)
                || !object.get(field).isJsonPrimitive())

            return fallback;

        try {

            return object.get(field).getAsBoolean();

        } catch (RuntimeException ignored) {

            return fallback;

        }

    }

    /**
     * Unlike optionalBoolean, the object must not be null; both callers only pass an existing
     * object.
     */
    private static boolean bool(
            JsonObject object,
            String field,
            boolean fallback) {

        if (!object.has(field)
                || !object.get(field).isJsonPrimitive())

            return fallback;

        try {

            return object.get(field).getAsBoolean();

        } catch (RuntimeException ignored) {

            return fallback;

        }

    }

    /**
     * Only upperbody and fullbody are accepted after normalize, so Upper_Body is accepted;
     * anything else, including null, gives the fallback.
     */
    private static String normalizedLayer(
            String layer,
            String fallback) {

        String normalized = normalize(layer);

        return !"upperbody".equals(normalized)
                && !"fullbody".equals(normalized) ? fallback
                : normalized;

    }

    /**
     * condition and effect hold expression text and may be null; the shorter constructors default
     * overlays to empty, reverse to false and add to null.
     */
    record LocomotionBinding(String clip, String condition,
            String effect, List<OverlayBinding> overlays, boolean reverse, String add) {

        LocomotionBinding(String clip, String condition, String effect,
                List<OverlayBinding> overlays) {
            this(clip, condition, effect, overlays, false, null);
        }

        LocomotionBinding(String clip, String condition, String effect) {

            this(clip, condition, effect,

                    List.of());

        }

    }

    record OverlayBinding(
            String name,
            OverlayMode mode,
            List<String> bones) {

        /**
         * A binding with no bone list covers every bone; otherwise the bone is normalized the same
         * way the list was when parsed.
         */
        boolean appliesTo(String bone) {

            return bones == null || bones.isEmpty()

                    || bones.contains(normalize(bone));

        }

    }

    enum OverlayMode {
        ADDITIVE, OVERRIDE, EXCLUSIVE;

        /**
         * Unknown or missing modes become ADDITIVE.
         */
        static OverlayMode from(String value) {

            if (value == null)

                return ADDITIVE;

            return switch (normalize(value)) {

                case "override" -> OVERRIDE;

                case "exclusive" -> EXCLUSIVE;

                default -> ADDITIVE;

            };

        }

    }

    /**
     * condition is the literal reading of blending_condition; conditionExpression is its compiled
     * form, compiled from true when absent.
     */
    record BlendBinding(

            float from,

            float to,

            float durationSeconds,

            boolean condition,

            AnimationExpression.Expression conditionExpression,

            float modifier,

            AnimationExpression.Expression modifierExpression) {

    }

    record TimerBinding(

            float modifier,

            boolean condition,

            AnimationExpression.Expression modifierExpression,

            AnimationExpression.Expression conditionExpression) {

    }

    record VariableBinding(

            String name,

            boolean bool,

            AnimationExpression.Expression expression,

            Set<String> references) {

    }

    /**
     * The shorter constructors fix transition at 1.
     */
    record LocomotionInfluence(

            float walk,

            float sprint,

            float jump,

            float transition,

            boolean handOnly) {

        LocomotionInfluence(float walk, float sprint, float jump) {

            this(walk, sprint, jump, 1.0F, false);

        }

        LocomotionInfluence(float walk,

                float sprint,

                float jump,

                boolean handOnly) {

            this(walk, sprint, jump, 1.0F, handOnly);

        }

    }

    record BiomeBinding(
            int id,
            List<BiomeSelector> selectors,
            float minimumTemperature,
            float maximumTemperature,

            String pose,
            String poseLayer,

            String event,
            String eventLayer,

            float minimumSeconds,
            float maximumSeconds,

            float chance,
            boolean eventWhileMoving) {

        /**
         * An empty selector list matches any biome; otherwise at least one selector must match,
         * and the base temperature must then lie within the inclusive range.
         */
        boolean matches(
                net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {

            if (biome == null)

                return false;

            if (!selectors.isEmpty()) {

                boolean matched = false;

                for (BiomeSelector selector : selectors)

                    if (selector.matches(biome)) {

                        matched = true;

                        break;

                    }

                if (!matched)

                    return false;

            }

            float temperature = biome.value().getBaseTemperature();

            return temperature >= minimumTemperature
                    && temperature <= maximumTemperature;

        }

    }

    record BiomeSelector(
            ResourceLocation id,
            boolean tag) {

        /**
         * Tag selectors build a biome TagKey from the id; plain selectors compare the holder
         * against the id directly.
         */
        boolean matches(
                net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {

            return tag
                    ? biome.is(TagKey.create(Registries.BIOME, id))
                    : biome.is(id);

        }

    }

    record PassengerBinding(
            int id,
            List<String> entities,
            String pose,
            String idle,
            String moving,
            float speedThreshold,
            float cameraHorizontal,
            float cameraVertical,
            float cameraDepth,
            float cameraFov,
            float cameraResponse,
            float riderVerticalOffset,
            float bankDegrees,
            float bankSensitivity,
            float verticalTiltDegrees,
            float verticalSensitivity,
            float tiltResponse,
            float idleStrength) {

        /**
         * True when any selector matches the lowercased entity id; an empty list never matches,
         * though empty lists are never stored.
         */
        boolean matches(String entityId) {

            for (String selector : entities)

                if (wildcardMatches(selector, entityId))

                    return true;

            return false;

        }

    }

    record EmoteBinding(
            String id,
            String displayName,
            String animation,
            String key,
            String face) {

    }

    /**
     * Only the first * is a wildcard; the length check stops prefix and suffix from overlapping.
     * Example: *_boat matches minecraft:oak_boat, while ab*ba against aba fails because 3 is less
     * than 2 + 2.
     */
    private static boolean wildcardMatches(String pattern, String value) {

        if (pattern == null || value == null)

            return false;

        int wildcard = pattern.indexOf('*');

        if (wildcard < 0)

            return pattern.equals(value);

        String prefix = pattern.substring(0, wildcard);

        String suffix = pattern.substring(wildcard + 1);

        return value.startsWith(prefix)
                && value.endsWith(suffix)
                && value.length() >= prefix.length() + suffix.length();

    }

    /**
     * Checks run in this order and the first match wins, so a plain bucket is named emptybucket
     * before the BucketItem test and the mace is named before the sword tag; unmatched items give
     * an empty string.
     */
    static String groupFor(ItemStack stack) {

        if (stack.is(Items.MACE))

            return "mace";

        if (stack.is(Items.FLINT_AND_STEEL))

            return "flint";

        if (stack.is(Items.SHEARS))

            return "shears";

        if (stack.is(Items.FISHING_ROD))

            return "fishingrod";

        if (stack.is(Items.BUCKET))

            return "emptybucket";

        if (stack.getItem() instanceof net.minecraft.world.item.BucketItem
                || stack.is(Items.POWDER_SNOW_BUCKET))

            return "filledbucket";

        if (stack.is(ItemTags.SWORDS))

            return "sword";

        if (stack.is(ItemTags.PICKAXES))

            return "pickaxe";

        if (stack.is(ItemTags.AXES))

            return "axe";

        if (stack.is(ItemTags.SHOVELS))

            return "shovel";

        if (stack.is(ItemTags.HOES))

            return "hoe";

        if (stack.is(Items.TRIDENT))

            return "trident";

        if (stack.is(TagKey.create(Registries.ITEM,

                ResourceLocation.withDefaultNamespace("spears"))))

            return "spear";

        if (stack.is(Items.LANTERN) || stack.is(Items.SOUL_LANTERN)
                || stack.is(TagKey.create(Registries.ITEM,

                        ResourceLocation.withDefaultNamespace("lanterns"))))

            return "lantern";

        // Torches are matched by registry path, so torch and any path ending in _torch, such as
        // soul_torch, join the torch group.
        String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();

        if ("torch".equals(itemPath) || itemPath.endsWith("_torch"))

            return "torch";

        if (stack.is(Items.GOAT_HORN))

            return "horns";

        if (stack.getItem() instanceof BowItem)

            return "bow";

        if (stack.getItem() instanceof CrossbowItem)

            return "crossbow";

        if (stack.is(Items.SHIELD))

            return "shield";

        if (stack.is(Items.FILLED_MAP))

            return "map";

        if (stack.is(Items.SPYGLASS))

            return "spyglass";

        if (stack.is(Items.BRUSH))

            return "brush";

        if (isVanillaThrowable(stack))

            return "throwable";

        // Use animation is only checked after every named group, so items already grouped above
        // never land in consumable.
        UseAnim useAnimation = stack.getUseAnimation();

        if (useAnimation == UseAnim.EAT || useAnimation == UseAnim.DRINK)

            return "consumable";

        if (stack.getItem() instanceof net.minecraft.world.item.BundleItem)

            return "bundle";

        return "";

    }

    private static boolean isVanillaThrowable(ItemStack stack) {

        return stack.is(Items.EGG)
                || stack.is(TagKey.create(Registries.ITEM,
                        ResourceLocation.withDefaultNamespace("eggs")))
                || isVanillaThrowablePath(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());

    }

    /**
     * Matches the registry path without namespace, so any namespace with one of these paths
     * counts.
     */
    static boolean isVanillaThrowablePath(String path) {

        return Set.of("snowball",
                "egg",
                "blue_egg",
                "brown_egg",
                "ender_pearl",
                "experience_bottle",
                "splash_potion",
                "lingering_potion",
                "wind_charge").contains(path);

    }

    /**
     * Returns null for null or non-object elements, letting callers skip them with one check.
     */
    private static JsonObject object(com.google.gson.JsonElement value) {

        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;

    }

    /**
     * Returns the first listed field that is a primitive with non-blank text; numbers and booleans
     * come back as their text. The object must not be null.
     */
    private static String value(JsonObject object, String... fields) {

        for (String field : fields)

            if (object.has(field) && object.get(field).isJsonPrimitive()) {

                String value = object.get(field).getAsString();

                if (!value.isBlank())

                    return value;

            }

        return null;

    }

    /**
     * Lowercases with the root locale and removes underscores, hyphens and spaces, so Walk_Forward
     * and walk-forward both give walkforward; null gives an empty string.
     */
    static String normalize(String value) {

        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");

    }

}
