/*
 * Loads animation clips and compat bindings from the resource packs, then answers lookups that
 * turn logical actions, items, vehicles and biomes into clips. `load` reads every clip file into
 * one name-keyed map and folds every pack's compat.json into one `ItemAnimationBindings`, which
 * every later lookup reads. Name lookups go through `clip`, which in a `withHands` view swaps in a
 * default's one-handed clip, while `sided` prefers a `_left` or `_right` variant. A view shares
 * the clips, bindings, emotes and views array with its base, but each instance keeps its own
 * overlay cache. Sampling runs `Clip.pose` into `BoneTrack.sample` into `Keyframes.sample`, with a
 * waist track carrying the torso and arms through `underWaist`.
 */
package solletro.client.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.biome.Biome;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The moves pack: its clips by name and the compat bindings that say which clip plays for what.
 * Lookups never throw; a missing binding or clip gives null, and a name always gives the same clip.
 */
public final class AnimationLibrary {
    /**
     * Used only to report skipped files and clips and the summary after a load.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AnimationLibrary.class);
    /** In every namespace: clip files under punchy/animations/, the bindings in punchy/compat.json. */
    private static final String FOLDER = "punchy";
    /**
     * Prefix a clip file's path must start with; the listing filter also requires the ".json"
     * suffix.
     */
    private static final String CLIPS = FOLDER + "/animations/";
    /**
     * Matched exactly, so a compat file under any other name or folder is not read.
     */
    private static final String COMPAT = FOLDER + "/compat.json";
    /** The player's bones; overlay bindings keep their names normalized. */
    private static final List<String> BONES = List.of("root", "waist", "head", "body", "left_arm", "right_arm",
            "left_leg", "right_leg", "left_item", "right_item");
    /** Model-space pivots (Y down) of the waist and of the bones a waist track carries. */
    private static final Vector3fc WAIST_PIVOT = new Vector3f(0.0F, 12.0F, 0.0F);
    /**
     * The only bones `Clip.pose` moves with the waist, each with its rest pivot; body and head
     * pivot at the origin.
     */
    private static final Map<String, Vector3fc> WAIST_CHILDREN = Map.of(
            "body", new Vector3f(), "head", new Vector3f(),
            "left_arm", new Vector3f(5.0F, 2.0F, 0.0F), "right_arm", new Vector3f(-5.0F, 2.0F, 0.0F));
    /**
     * Multiplying converts radians to degrees; `quaternion` divides by it to go back to radians.
     */
    private static final float DEGREES = (float) (180.0D / Math.PI);
    /**
     * Shared empty result, so `handed` returns a record with a null clip rather than null.
     */
    private static final HandedAnimation NONE = new HandedAnimation(null, false);

    /**
     * Keyed by clip names as written in the files (not lower-cased); immutable after `load`.
     */
    private final Map<String, Clip> clips;
    private final ItemAnimationBindings bindings;
    /**
     * Every bone name starting with "face_" in any clip, gathered once at construction.
     */
    private final Set<String> faceBones;
    private final EmoteCatalog emotes;
    /**
     * The library itself for the root instance; the root for each hand view.
     */
    private final AnimationLibrary base;
    /**
     * Slot 0 holds the view whose busy arm is the right one, slot 1 the left; filled lazily by
     * `withHands`.
     */
    private final AnimationLibrary[] views;
    /** In a {@link #withHands} view, whether the busy hand is drawn on the left arm; null in the library itself. */
    private final Boolean busyLeft;
    /**
     * Per instance, because `handedClip` depends on this instance's `busyLeft`; views do not share
     * the root's cache.
     */
    private final Map<OverlayKey, List<ResolvedOverlay>> resolvedOverlays = new ConcurrentHashMap<>();

    private AnimationLibrary(Map<String, Clip> clips, ItemAnimationBindings bindings) {
        this.clips = clips;
        this.bindings = bindings;
        Set<String> face = new LinkedHashSet<>();
        for (Clip clip : clips.values())
            for (String bone : clip.bones().keySet())
                if (bone.startsWith("face_")) face.add(bone);
        faceBones = Set.copyOf(face);
        emotes = new EmoteCatalog(bindings.emoteMenuKey(), bindings.emotes().stream()
                .map(emote -> new Emote(emote.id(), emote.displayName(), emote.animation(), emote.key(), emote.face()))
                .toList());
        // Makes `withHands` on the root return the root when both hands are empty.
        base = this;
        views = new AnimationLibrary[2];
        // A null here turns off one-handed substitution in `oneHanded`.
        busyLeft = null;
    }

    private AnimationLibrary(AnimationLibrary base, boolean busyLeft) {
        clips = base.clips;
        bindings = base.bindings;
        faceBones = base.faceBones;
        emotes = base.emotes;
        this.base = base;
        // The same array, so a view asked for another view stores it where the root will find it,
        // and only two views ever exist per library.
        views = base.views;
        this.busyLeft = busyLeft;
    }

    /** Reads the moves pack from the resource packs; later packs win, and a bad file is logged and skipped. */
    public static AnimationLibrary load(ResourceManager resources) {
        // Clips with the same name replace one another in file order, so the sort below decides
        // which one is kept.
        Map<String, Clip> clips = new HashMap<>();
        ItemAnimationBindings bindings = new ItemAnimationBindings();
        // `&&` binds tighter than `||`: a resource passes if it is a .json under the clips folder,
        // or if it is exactly the compat file.
        Map<ResourceLocation, Resource> files = resources.listResources(FOLDER,
                id -> id.getPath().startsWith(CLIPS) && id.getPath().endsWith(".json") || id.getPath().equals(COMPAT));
        // Sorted by id so the load order is stable.
        List<ResourceLocation> ids = files.keySet().stream()
                .sorted((a, b) -> a.toString().compareTo(b.toString())).toList();
        // Ids compare as "namespace:path" strings, so namespaces load alphabetically.
        for (ResourceLocation id : ids) {
            if (id.getPath().equals(COMPAT)) {
                // Every pack's copy, lowest first, so a higher pack's values replace it.
                for (Resource resource : resources.getResourceStack(id)) readCompat(id, resource, bindings);
            } else {
                // Only the resource the listing mapped to this id is read, not every pack's copy.
                readClips(id, files.get(id), clips);
            }
        }
        // The immutable copy is what hand views share.
        AnimationLibrary library = new AnimationLibrary(Map.copyOf(clips), bindings);
        LOGGER.info("Moves pack: {} clips, {} emotes; locomotion {}", clips.size(),
                library.emotes.entries().size(), bindings.locomotionSummary());
        return library;
    }

    private static void readClips(ResourceLocation id, Resource resource, Map<String, Clip> clips) {
        JsonObject animations;
        try (Reader reader = resource.openAsReader()) {
            // A root that is not an object, or a missing or non-object "animations", throws here
            // and the whole file is skipped.
            animations = object(JsonParser.parseReader(reader).getAsJsonObject().get("animations"), "animations");
        } catch (Exception e) {
            LOGGER.warn("Skipping animation file {}: {}", id, e.getMessage());
            return;
        }
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            try {
                // Caught per clip, so one bad clip drops only itself and the rest of the file
                // still loads.
                clips.put(entry.getKey(), readClip(entry.getKey(), object(entry.getValue(), entry.getKey())));
            } catch (RuntimeException e) {
                LOGGER.warn("Skipping clip in {}: {}", id, e.getMessage());
            }
        }
    }

    private static void readCompat(ResourceLocation id, Resource resource, ItemAnimationBindings bindings) {
        try (Reader reader = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // A trial on a scratch instance keeps a document that fails halfway from being half applied.
            new ItemAnimationBindings().add(json);
            // Reached only when the trial succeeded, so a document that throws leaves `bindings`
            // untouched.
            bindings.add(json);
        } catch (Exception e) {
            // Catches both JSON parse errors and errors thrown by `add`.
            LOGGER.warn("Skipping {} of pack {}: {}", id, resource.sourcePackId(), e.getMessage());
        }
    }

    /**
     * Parses one clip of a Blockbench/Bedrock animation file: {@code loop}, {@code animation_length} and
     * {@code bones}, each bone with {@code position}, {@code rotation} and {@code scale} as a constant vector or
     * keyframes by time (a vector or {@code pre}/{@code post}/{@code lerp_mode}). Values are kept as authored.
     *
     * @throws IllegalArgumentException with the reason, when the clip is invalid
     */
    public static Clip readClip(String name, JsonObject json) {
        // Bone keys are lower-cased; two keys that differ only in case collapse, and the later one
        // wins.
        Map<String, BoneTrack> bones = new HashMap<>();
        float end = 0.0F;
        if (json.has("bones")) {
            for (Map.Entry<String, JsonElement> bone : object(json.get("bones"), name + ".bones").entrySet()) {
                String path = name + ".bones." + bone.getKey();
                JsonObject channels = object(bone.getValue(), path);
                BoneTrack track = new BoneTrack(keyframes(channels.get("position"), path + ".position"),
                        keyframes(channels.get("rotation"), path + ".rotation"),
                        keyframes(channels.get("scale"), path + ".scale"));
                // Lower-casing lets lookups such as "left_arm" and "waist" match whatever case the
                // file used.
                bones.put(bone.getKey().toLowerCase(Locale.ROOT), track);
                // `end` tracks the latest keyframe time over all channels; keyframes at 0, 0.5 and
                // 1.25 give 1.25.
                end = Math.max(end, track.end());
            }
        }
        // Without "animation_length", the clip lasts until its last keyframe; a clip with no bones
        // gets 0.
        float length = json.has("animation_length")
                ? number(json.get("animation_length"), name + ".animation_length") : end;
        // `Float.parseFloat` accepts "NaN" and "Infinity", so those, and negative lengths, are
        // rejected here.
        if (!Float.isFinite(length) || length < 0.0F) {
            throw invalid(name + ".animation_length", "expected a length in seconds");
        }
        JsonElement loop = json.get("loop");
        // Only a primitive whose string is exactly "true" loops; JSON true qualifies, and any
        // other string does not.
        return new Clip(name, length, loop != null && loop.isJsonPrimitive() && loop.getAsString().equals("true"),
                Map.copyOf(bones));
    }

    private static Keyframes keyframes(JsonElement value, String path) {
        // An absent channel stays null, and sampling then returns the channel's rest value.
        if (value == null) return null;
        if (!value.isJsonObject()) {
            // A bare vector becomes one keyframe at time 0 with equal pre and post, which sampling
            // returns at every time.
            float[] constant = vector(value, path);
            return new Keyframes(new float[]{0.0F}, new float[][]{constant}, new float[][]{constant},
                    new String[]{"linear"});
        }
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(value.getAsJsonObject().entrySet());
        float[] times = new float[entries.size()];
        for (int i = 0; i < times.length; i++) {
            try {
                // Keys are times in seconds as strings, such as "0.5"; surrounding spaces are
                // ignored.
                times[i] = Float.parseFloat(entries.get(i).getKey().trim());
            } catch (NumberFormatException e) {
                throw invalid(path, "keyframe time " + entries.get(i).getKey() + " is not a number");
            }
        }
        // Indices are sorted by time rather than the entries themselves; object sorting is stable,
        // so equal times keep their file order.
        Integer[] order = new Integer[times.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Float.compare(times[a], times[b]));
        float[] sorted = new float[times.length];
        float[][] pre = new float[times.length][], post = new float[times.length][];
        String[] modes = new String[times.length];
        for (int i = 0; i < order.length; i++) {
            JsonElement frame = entries.get(order[i]).getValue();
            String at = path + "." + entries.get(order[i]).getKey();
            sorted[i] = times[order[i]];
            if (frame.isJsonObject()) {
                JsonObject parts = frame.getAsJsonObject();
                // pre falls back to post, then to "vector"; post falls back to pre, so {"post":
                // [1, 2, 3]} sets both sides to [1, 2, 3].
                JsonElement before = parts.has("pre") ? parts.get("pre")
                        : parts.has("post") ? parts.get("post") : parts.get("vector");
                JsonElement after = parts.has("post") ? parts.get("post") : before;
                pre[i] = vector(before, at + ".pre");
                post[i] = vector(after, at + ".post");
                // Lower-cased here, so "Step" and "CatmullRom" match the checks in `sample`; any
                // other mode plays as linear.
                modes[i] = parts.has("lerp_mode")
                        ? parts.get("lerp_mode").getAsString().toLowerCase(Locale.ROOT) : "linear";
            } else {
                // Both sides share one array, which is never written after parsing.
                pre[i] = post[i] = vector(frame, at);
                modes[i] = "linear";
            }
        }
        // An empty keyframe object is treated like an absent channel.
        return entries.isEmpty() ? null : new Keyframes(sorted, pre, post, modes);
    }

    private static float[] vector(JsonElement value, String path) {
        // Only exactly three elements count as a vector; [1, 2] falls through to the error below.
        if (value != null && value.isJsonArray() && value.getAsJsonArray().size() == 3) {
            return new float[]{number(value.getAsJsonArray().get(0), path + "[0]"),
                    number(value.getAsJsonArray().get(1), path + "[1]"),
                    number(value.getAsJsonArray().get(2), path + "[2]")};
        }
        // A single number is applied to all three axes: 2 becomes [2, 2, 2].
        if (value != null && value.isJsonPrimitive()) {
            float single = number(value, path);
            return new float[]{single, single, single};
        }
        throw invalid(path, "expected a number or [x, y, z]");
    }

    private static float number(JsonElement value, String path) {
        try {
            // Accepts JSON numbers and numeric strings alike; an array, object or non-numeric
            // string fails `getAsString` or the parse.
            return Float.parseFloat(value.getAsString().trim());
        } catch (RuntimeException e) {
            // The element's JSON text goes into the message, so the log shows what was found.
            throw invalid(path, value + " is not a number");
        }
    }

    private static JsonObject object(JsonElement value, String path) {
        if (value == null || !value.isJsonObject()) throw invalid(path, "expected an object");
        return value.getAsJsonObject();
    }

    /**
     * Returned rather than thrown, so callers write `throw invalid(...)`, and the message begins
     * with the clip's dotted path.
     */
    private static IllegalArgumentException invalid(String path, String message) {
        return new IllegalArgumentException("Clip " + path + ": " + message);
    }

    /** This library for a player's hands: with a hand busy, default clips give way to their one-handed clip. */
    public AnimationLibrary withHands(ItemStack main, ItemStack off, boolean leftHanded) {
        // Any non-empty stack counts as busy; item type plays no part in choosing the view.
        boolean mainBusy = !main.isEmpty();
        if (!mainBusy && off.isEmpty()) return base;
        // The busy hand's arm; the main hand's when both are busy.
        int side = mainBusy == leftHanded ? 1 : 0;
        AnimationLibrary view = views[side];
        // Built from `base`, never from this instance, so a view of a view is still a view of the
        // root.
        if (view == null) views[side] = view = new AnimationLibrary(base, side == 1);
        return view;
    }

    public boolean hasAnimations() {
        return !clips.isEmpty();
    }

    /** The clip of that name; in a view with a busy hand, its one-handed clip when the defaults give one. */
    Clip clip(String name) {
        // A one-handed replacement comes first; otherwise a plain lookup, with a null name giving
        // null.
        String oneHanded = oneHanded(name);
        return oneHanded != null ? sided(oneHanded, busyLeft) : name == null ? null : clips.get(name);
    }

    private String oneHanded(String name) {
        // The root never substitutes; a view asks the defaults for the clip name's one-handed
        // counterpart.
        String oneHanded = busyLeft == null || name == null ? null : bindings.defaultOneHandedClip(name);
        // Substitution happens only when that clip, or one of its side variants, exists; otherwise
        // the original name stays.
        return oneHanded != null && sided(oneHanded, busyLeft) != null ? oneHanded : null;
    }

    /** The side's own clip ({@code name_left} or {@code name_right}) when there is one, otherwise the clip itself. */
    private Clip sided(String name, boolean left) {
        if (name == null) return null;
        // For "swing" on the left side this tries "swing_left" first, then falls back to "swing".
        Clip clip = clips.get(name + (left ? "_left" : "_right"));
        return clip != null ? clip : clips.get(name);
    }

    private Clip handedClip(String name, boolean left) {
        // Unlike `clip`, the side variant follows the `left` argument rather than the view's busy
        // arm.
        String oneHanded = oneHanded(name);
        return sided(oneHanded != null ? oneHanded : name, left);
    }

    private HandedAnimation handed(String name, boolean left) {
        Clip clip = handedClip(name, left);
        // The mirror flag comes from `ItemUseController.mirrorFallback` for this clip and side.
        return clip == null ? NONE : new HandedAnimation(clip, ItemUseController.mirrorFallback(clip, left));
    }

    /** The clip bound to a logical action of the defaults ("idle", "crouch_enter", "water_dive_air"...). */
    public Clip action(String type) {
        return clip(bindings.resolveDefault(type));
    }

    Clip handedAction(String type, boolean left) {
        return handedClip(bindings.resolveDefault(type), left);
    }

    /** The idle under a state's pose; the plain idle when the state has none. */
    Clip poseIdle(String type) {
        // A state whose pose idle is unbound or has no clip falls back to the default "idle".
        Clip idle = clip(bindings.resolvePoseIdle(type));
        return idle != null ? idle : action("idle");
    }

    Clip clipFor(ItemStack stack, String type) {
        return clip(bindings.resolve(stack, type));
    }

    List<Clip> variants(String type) {
        List<Clip> result = new ArrayList<>();
        // Order follows the bindings; names without a clip are dropped, so the list may be shorter
        // or empty.
        for (String name : bindings.variants(type)) {
            Clip clip = clip(name);
            if (clip != null) result.add(clip);
        }
        return result;
    }

    Set<String> faceBones() {
        // Returned as the immutable set built at construction.
        return faceBones;
    }

    HandedAnimation handedClipFor(ItemStack stack, String type, boolean left) {
        // Equivalent to the four-argument form with the other hand free.
        return handedClipFor(stack, type, left, false);
    }

    /** The item's clip for the hand; with the other hand busy, the binding's one-handed clip when it has one. */
    HandedAnimation handedClipFor(ItemStack stack, String type, boolean left, boolean otherHandOccupied) {
        // The item's "one_handed" setting is read only when the other hand is occupied, and used
        // only if it resolves to a clip for this side.
        String oneHanded = otherHandOccupied ? bindings.stringSetting(stack, type, "one_handed", null) : null;
        return handed(oneHanded != null && handedClip(oneHanded, left) != null
                ? oneHanded : bindings.resolveHanded(stack, type), left);
    }

    List<HandedAnimation> handedClipsFor(ItemStack stack, String type, boolean left) {
        return handedClipsFor(stack, type, left, false);
    }

    /** The attack combo: the binding's variants in order (or its single clip), missing clips left out. */
    List<HandedAnimation> handedClipsFor(ItemStack stack, String type, boolean left, boolean otherHandOccupied) {
        // A "one_handed" name with no clip for this side is discarded, so the normal sequence
        // plays.
        String oneHanded = otherHandOccupied ? bindings.stringSetting(stack, type, "one_handed", null) : null;
        if (oneHanded != null && handedClip(oneHanded, left) == null) oneHanded = null;
        List<HandedAnimation> result = new ArrayList<>();
        for (String name : bindings.resolveSequence(stack, type)) {
            // A one-handed clip replaces every step: a sequence [a, b, c] with one_handed x yields
            // three entries of x.
            HandedAnimation handed = handed(oneHanded != null ? oneHanded : name, left);
            if (handed.clip() != null) result.add(handed);
        }
        return result;
    }

    List<ResolvedOverlay> overlaysFor(ItemStack stack, String type, boolean left) {
        return overlaysFor(stack, type, left, null);
    }

    /**
     * The overlays bound to the action, with their clips for the side. Under the one-handed clip they are the
     * one-handed overlays; under a mirrored parent they keep the parent's own side.
     */
    List<ResolvedOverlay> overlaysFor(ItemStack stack, String type, boolean left, Clip parent) {
        // Without a parent clip, the regular overlays are always chosen.
        String oneHanded = parent == null ? null : bindings.stringSetting(stack, type, "one_handed", null);
        // The parent counts as one-handed when its name is the one-handed name or that name with
        // "_left" or "_right".
        boolean underOneHanded = oneHanded != null && (parent.name().equals(oneHanded)
                || parent.name().equals(oneHanded + "_left") || parent.name().equals(oneHanded + "_right"));
        // Left overlays are used only for a left hand whose parent is not a mirrored fallback;
        // under a mirrored parent they resolve for the right side, the parent's own.
        return resolved(bindings.overlays(stack, type, underOneHanded),
                left && (parent == null || !ItemUseController.mirrorFallback(parent, left)));
    }

    private List<ResolvedOverlay> resolved(List<ItemAnimationBindings.OverlayBinding> overlays, boolean left) {
        // Empty lists return early and are never cached.
        if (overlays.isEmpty()) return List.of();
        // Cached per overlay list and side, so clips and bone names are resolved once per
        // combination in this instance.
        return resolvedOverlays.computeIfAbsent(new OverlayKey(overlays, left), key -> {
            List<ResolvedOverlay> result = new ArrayList<>();
            for (ItemAnimationBindings.OverlayBinding overlay : overlays) {
                Clip clip = handedClip(overlay.name(), left);
                // Overlays whose clip is missing for this side are dropped without notice.
                if (clip == null) continue;
                List<String> bones = new ArrayList<>();
                // Bindings hold normalized bone names, which are mapped back to the names clips
                // use.
                for (String bone : overlay.bones()) bones.add(boneName(bone, clip));
                result.add(new ResolvedOverlay(clip, overlay.mode(), List.copyOf(bones)));
            }
            return List.copyOf(result);
        });
    }

    /** The bone's own name for a normalized one ("leftitem" is "left_item"). */
    private static String boneName(String normalized, Clip clip) {
        // Player bones come first, then the clip's own bones; a name nothing matches is kept as
        // normalized, so it may cover no bone.
        for (String bone : BONES)
            if (ItemAnimationBindings.normalize(bone).equals(normalized)) return bone;
        for (String bone : clip.bones().keySet())
            if (ItemAnimationBindings.normalize(bone).equals(normalized)) return bone;
        return normalized;
    }

    boolean hasItemBinding(ItemStack stack, String type) {
        // Delegates to the bindings; the hand view plays no part in it.
        return bindings.hasItemBinding(stack, type);
    }

    float retriggerProgress(ItemStack stack, String type, float fallbackPercent) {
        // The bindings supply the value, using `fallbackPercent` where they have none.
        return bindings.retriggerProgress(stack, type, fallbackPercent);
    }

    BasePoseRetention basePoseRetention(ItemStack stack, String type) {
        return bindings.basePoseRetention(stack, type);
    }

    LocomotionInfluence locomotionInfluence(ItemStack stack, String type, float walk, float sprint, float jump) {
        // Caller values enter as defaults, and the bindings may override each one.
        ItemAnimationBindings.LocomotionInfluence influence = bindings.resolveInfluence(stack, type,
                new ItemAnimationBindings.LocomotionInfluence(walk, sprint, jump));
        // Transition and hand-only come only from the resolved bindings, which received the
        // defaults 1 and false.
        return new LocomotionInfluence(influence.walk(), influence.sprint(), influence.jump(),
                influence.transition(), influence.handOnly());
    }

    public float numericSetting(String type, String field, float fallback) {
        // Setting lookups go straight to the bindings, with no hand-view logic.
        return bindings.numericSetting(type, field, fallback);
    }

    public float numericSetting(ItemStack stack, String type, String field, float fallback) {
        return bindings.numericSetting(stack, type, field, fallback);
    }

    String stringSetting(String type, String field, String fallback) {
        return bindings.stringSetting(type, field, fallback);
    }

    public String stringSetting(ItemStack stack, String type, String field, String fallback) {
        return bindings.stringSetting(stack, type, field, fallback);
    }

    float timerScale(String type) {
        // Per state type, with no item involved.
        return bindings.timerScale(type);
    }

    String timerEffect(String type) {
        return bindings.timerEffect(type);
    }

    ItemAnimationBindings.TimerBinding timerFor(ItemStack stack, String type) {
        // Resolved against the stack, unlike the per-type `timerScale` and `timerEffect` above.
        return bindings.timer(stack, type);
    }

    ItemAnimationBindings.BlendBinding blendingFor(ItemStack stack, String type) {
        return bindings.blending(stack, type);
    }

    List<ItemAnimationBindings.VariableBinding> variables() {
        return bindings.variables();
    }

    public boolean staticWhenUsing(ItemStack stack) {
        return bindings.staticWhenUsing(stack);
    }

    /** The ground clips of a direction whose condition holds, each weighted by its expression. */
    List<LocomotionClip> locomotion(String action, Map<String, Float> variables) {
        // Bindings whose condition fails against the current variables are skipped; the rest keep
        // binding order.
        List<LocomotionClip> result = new ArrayList<>();
        for (ItemAnimationBindings.LocomotionBinding binding : bindings.locomotion(action)) {
            if (!AnimationExpression.condition(binding.condition(), variables)) continue;
            // The effect expression defaults to 1; overlays resolve for the right side, and `add`
            // is null when the name is unbound or has no clip.
            result.add(new LocomotionClip(clip(binding.clip()),
                    AnimationExpression.number(binding.effect(), variables, 1.0F),
                    resolved(binding.overlays(), false), binding.reverse(), clip(binding.add())));
        }
        return result;
    }

    /** The camera a state declares; a value it leaves out is NaN (the response is 4). */
    public CameraProfile cameraProfile(String type) {
        // Every field but response defaults to NaN, which `isComplete` reports; response defaults
        // to 4.
        return new CameraProfile(numericSetting(type, "horizontal", Float.NaN),
                numericSetting(type, "vertical", Float.NaN), numericSetting(type, "depth", Float.NaN),
                numericSetting(type, "fov", Float.NaN), numericSetting(type, "response", 4.0F));
    }

    public CameraProfile cameraProfile(ItemStack stack, String type) {
        // The same as above, with the item's bindings taking part in the lookup.
        return new CameraProfile(numericSetting(stack, type, "horizontal", Float.NaN),
                numericSetting(stack, type, "vertical", Float.NaN), numericSetting(stack, type, "depth", Float.NaN),
                numericSetting(stack, type, "fov", Float.NaN), numericSetting(stack, type, "response", 4.0F));
    }

    public PassengerAnimation passengerAnimation(Entity vehicle) {
        // Null when no rule matches the vehicle; clip names resolve through `clip`, so a hand view
        // may swap in one-handed clips.
        ItemAnimationBindings.PassengerBinding rule = bindings.resolvePassenger(vehicle);
        return rule == null ? null : new PassengerAnimation(rule.id(), clip(rule.pose()), clip(rule.idle()),
                clip(rule.moving()), rule.speedThreshold(), rule.cameraHorizontal(), rule.cameraVertical(),
                rule.cameraDepth(), rule.cameraFov(), rule.cameraResponse(), rule.riderVerticalOffset(),
                rule.bankDegrees(), rule.bankSensitivity(), rule.verticalTiltDegrees(), rule.verticalSensitivity(),
                rule.tiltResponse(), rule.idleStrength());
    }

    BiomeAnimation biomeAnimation(Holder<Biome> biome) {
        // Null when no rule matches the biome; either clip is null when its name has no clip.
        ItemAnimationBindings.BiomeBinding rule = bindings.resolveBiome(biome);
        return rule == null ? null : new BiomeAnimation(rule.id(), clip(rule.pose()), rule.poseLayer(),
                clip(rule.event()), rule.eventLayer(), rule.minimumSeconds(), rule.maximumSeconds(), rule.chance(),
                rule.eventWhileMoving());
    }

    public EmoteCatalog emotes() {
        // Built once by the root and shared with its views.
        return emotes;
    }

    public boolean hasBetterCombatAnimations() {
        // Checked against every clip by name, without hand-view substitution.
        return bindings.betterCombat.hasPlayableAnimations(clips);
    }

    public BetterCombatAnimations.Resolved betterCombatAttack(ItemStack stack, String nativeAnimation, int comboStep,
            boolean left) {
        // The bindings receive the raw clip map and resolve the clip themselves, so `sided` and
        // one-handed substitution play no part here.
        return bindings.betterCombat.resolve(stack, nativeAnimation, comboStep, left, clips);
    }

    /** Whether the pack has a pose for aiming the item being used: a bow or trident charge, a crossbow charge. */
    public boolean hasRangedAimPose(ItemStack useItem, boolean using, boolean left) {
        // Only an item currently in use can have an aim pose.
        if (!using || useItem.isEmpty()) return false;
        String behavior = ItemSequenceController.behavior(this, useItem);
        // Bow and trident behaviors count when either the charge or the hold sequence step has a
        // clip for this hand.
        if (behavior.equals("bow") || behavior.equals("trident"))
            return handedClipFor(useItem, "sequence_charge", left).clip() != null
                    || handedClipFor(useItem, "sequence_hold", left).clip() != null;
        UseAnim animation = useItem.getUseAnimation();
        // Other items map crossbow and spear use animations to their charge bindings; any other
        // use animation gives none.
        String type = animation == UseAnim.CROSSBOW ? "crossbow_charge"
                : animation == UseAnim.SPEAR ? "trident_charge" : null;
        return type != null && handedClipFor(useItem, type, left).clip() != null;
    }

    // A waist track carries the torso: the child's pivot turns about the waist pivot, under the waist's rotation.
    private static Pose underWaist(Pose local, Pose waist, Vector3fc pivot) {
        // Model space has Y pointing down; pose offsets point up.
        Vector3f offset = new Vector3f(pivot).add(local.position().x, -local.position().y, local.position().z)
                .sub(WAIST_PIVOT).mul(waist.scale());
        // `offset` now holds the child's pivot, moved by its own position, relative to the waist
        // pivot and scaled by the waist's scale.
        Vector3f rotation = new Vector3f(local.rotation());
        // A zero waist rotation keeps the child's angles as authored, with no rounding through a
        // quaternion.
        if (waist.rotation().lengthSquared() > 0.0F) {
            Quaternionf turn = quaternion(waist.rotation());
            turn.transform(offset);
            // Waist then child rotation, as one quaternion read back as Z-Y-X angles and converted
            // to degrees.
            rotation = QuaternionAngles.zyx(turn.mul(quaternion(local.rotation()))).mul(DEGREES);
        }
        // Left arm with zero local pose and waist position (0, 1, 0): (5, -10, 0) plus (0, 12, 0)
        // plus (0, -1, 0) minus (5, 2, 0) gives (0, -1, 0), returned as (0, 1, 0), so the arm
        // rises with the waist.
        offset.add(WAIST_PIVOT).add(waist.position().x, -waist.position().y, waist.position().z).sub(pivot);
        return new Pose(new Vector3f(offset.x, -offset.y, offset.z), rotation,
                new Vector3f(local.scale()).mul(waist.scale()));
    }

    private static Quaternionf quaternion(Vector3f degrees) {
        // `rotationZYX` takes radians in Z, Y, X order, so each degree angle is divided by
        // `DEGREES`.
        return new Quaternionf().rotationZYX(degrees.z / DEGREES, degrees.y / DEGREES, degrees.x / DEGREES);
    }

    /**
     * Record equality makes the overlay list and side together the cache key.
     */
    private record OverlayKey(List<ItemAnimationBindings.OverlayBinding> overlays, boolean left) {}

    /** A named clip; times are in seconds, bone names in lower case. */
    public record Clip(String name, float length, boolean loop, Map<String, BoneTrack> bones) {
        /** The bone's pose, the time wrapping around the clip (negative times too). */
        public Pose sample(String bone, float time) {
            // Looping playback: times outside the clip are folded back into it.
            return pose(bone, wrap(time), true);
        }

        /** The bone's pose, the time held within the clip. */
        public Pose sampleOnce(String bone, float time) {
            // One-shot playback: times before 0 hold the first frame, and times past the end hold
            // the last.
            return pose(bone, Math.max(0.0F, Math.min(time, length)), true);
        }

        /** The bone's pose with the arms following only the waist. */
        public Pose sampleCarry(String bone, float time) {
            // Like `sample`, but arm tracks are ignored while the waist still moves the arms.
            return pose(bone, wrap(time), false);
        }

        /** This clip without its own arm tracks, so the arms follow only the waist. */
        public Clip withoutLocalArms() {
            // The copy keeps name, length and loop flag, so callers still see the same clip name.
            Map<String, BoneTrack> kept = new HashMap<>(bones);
            kept.remove("left_arm");
            kept.remove("right_arm");
            return new Clip(name, length, loop, Map.copyOf(kept));
        }

        private float wrap(float time) {
            // A zero-length clip always samples time 0.
            if (length <= 0.0F) return 0.0F;
            // Times already inside the clip, the end included, pass unchanged, so time == length
            // gives the last frame rather than 0.
            if (time >= 0.0F && time <= length) return time;
            // Length 2: time 5 gives 1, and time -0.5 gives -0.5, then 1.5 after adding the
            // length.
            float wrapped = time % length;
            return wrapped < 0.0F ? wrapped + length : wrapped;
        }

        private Pose pose(String bone, float time, boolean localArms) {
            // With local arms off, both arm tracks are ignored; every other bone uses its own
            // track.
            BoneTrack track = localArms || !bone.equals("left_arm") && !bone.equals("right_arm") ? bones.get(bone) : null;
            // A bone without a track starts from rest, though the waist may still move it.
            Pose local = track == null ? Pose.identity() : track.sample(time);
            Vector3fc pivot = WAIST_CHILDREN.get(bone);
            // Only the four waist children are carried, and only when the clip has a waist track.
            BoneTrack waist = pivot == null ? null : bones.get("waist");
            return waist == null ? local : underWaist(local, waist.sample(time), pivot);
        }
    }

    /** One bone's keyframes; immutable, so clips can share it. */
    public static final class BoneTrack {
        /**
         * Any channel may be null; sampling then gives that channel's rest value.
         */
        private final Keyframes position;
        private final Keyframes rotation;
        private final Keyframes scale;

        private BoneTrack(Keyframes position, Keyframes rotation, Keyframes scale) {
            this.position = position;
            this.rotation = rotation;
            this.scale = scale;
        }

        Pose sample(float time) {
            // The rest value is 0 for position and rotation and 1 for scale.
            return new Pose(Keyframes.sample(position, time, 0.0F), Keyframes.sample(rotation, time, 0.0F),
                    Keyframes.sample(scale, time, 1.0F));
        }

        private float end() {
            // Null channels count as 0, so an empty track ends at 0.
            return Math.max(Keyframes.end(position), Math.max(Keyframes.end(rotation), Keyframes.end(scale)));
        }
    }

    /**
     * One channel's keyframes, sorted by time, with a value on each side of every keyframe.
     */
    private static final class Keyframes {
        private final float[] times;
        private final float[][] pre;
        private final float[][] post;
        private final String[] modes;

        private Keyframes(float[] times, float[][] pre, float[][] post, String[] modes) {
            this.times = times;
            this.pre = pre;
            this.post = post;
            this.modes = modes;
        }

        private static float end(Keyframes frames) {
            // Times are sorted, so the last is the latest; a constant channel ends at 0.
            return frames == null ? 0.0F : frames.times[frames.times.length - 1];
        }

        private static Vector3f sample(Keyframes frames, float time, float rest) {
            // An absent channel is the rest value on all three axes.
            if (frames == null) return new Vector3f(rest);
            float[] t = frames.times;
            int last = t.length - 1;
            // Before the first keyframe, its incoming value holds; at or after the last, its
            // outgoing value holds.
            if (time < t[0]) return vector(frames.pre[0]);
            if (time >= t[last]) return vector(frames.post[last]);
            // The loop stops at the segment where t[i] <= time < t[i + 1], which exists because
            // time < t[last]; duplicate times are skipped, so the division below is never by zero.
            int i = 0;
            while (time >= t[i + 1]) i++;
            // Times [0, 1, 3] at time 2 pick i = 1, so alpha = (2 - 1) / (3 - 1) = 0.5.
            float alpha = (time - t[i]) / (t[i + 1] - t[i]);
            // The mode of the segment's starting keyframe decides; step holds its outgoing value
            // until the next keyframe.
            if (frames.modes[i].equals("step")) return vector(frames.post[i]);
            float[] from = frames.post[i], to = frames.pre[i + 1];
            // Plain linear unless either endpoint of the segment is Catmull-Rom.
            if (!frames.modes[i].equals("catmullrom") && !frames.modes[i + 1].equals("catmullrom")) {
                return vector(from).lerp(vector(to), alpha);
            }
            // Catmull-Rom through the neighbouring keyframes, as Blockbench plays it.
            float[] before = i > 0 ? frames.post[i - 1] : from, after = i + 2 <= last ? frames.pre[i + 2] : to;
            float[] out = new float[3];
            for (int axis = 0; axis < 3; axis++) {
                float p0 = before[axis], p1 = from[axis], p2 = to[axis], p3 = after[axis];
                // Alpha 0 gives p1 and alpha 1 gives p2, so the curve meets both keyframes; at the
                // channel's ends the missing neighbour is the endpoint itself.
                out[axis] = 0.5F * (2.0F * p1 + (p2 - p0) * alpha
                        + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * alpha * alpha
                        + (3.0F * p1 - p0 - 3.0F * p2 + p3) * alpha * alpha * alpha);
            }
            return vector(out);
        }

        private static Vector3f vector(float[] value) {
            // A new vector each call, so callers may change the result freely.
            return new Vector3f(value[0], value[1], value[2]);
        }
    }

    /** Position in pixels (Y up), rotation in degrees (applied Z, Y, X), scale as a multiplier. */
    public record Pose(Vector3f position, Vector3f rotation, Vector3f scale) {
        public static Pose identity() {
            // Fresh vectors each call, since the returned vectors are mutable.
            return new Pose(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
        }
    }

    /** An overlay's clip, how it layers, and the bones it covers (all when empty). */
    public record ResolvedOverlay(Clip clip, ItemAnimationBindings.OverlayMode mode, List<String> bones) {
        public boolean appliesTo(String bone) {
            // A null or empty bone list covers every bone.
            return bones == null || bones.isEmpty() || bones.contains(bone);
        }
    }

    /** A camera placement; NaN where the pack leaves it to the player's settings. */
    public record CameraProfile(float horizontal, float vertical, float depth, float fov, float response) {
        public boolean isComplete() {
            // Complete only when all five values, response included, are finite.
            return Float.isFinite(horizontal) && Float.isFinite(vertical) && Float.isFinite(depth)
                    && Float.isFinite(fov) && Float.isFinite(response);
        }
    }

    /** How much of the locomotion an action keeps while walking, sprinting and jumping. */
    record LocomotionInfluence(float walk, float sprint, float jump, float transition, boolean handOnly) {
        /**
         * The three-value form defaults transition to 1 and hand-only to false.
         */
        LocomotionInfluence(float walk, float sprint, float jump) {
            this(walk, sprint, jump, 1.0F, false);
        }

        float select(boolean sprinting, boolean jumping) {
            // Jumping takes precedence over sprinting, and sprinting over walking.
            return jumping ? jump : sprinting ? sprint : walk;
        }
    }

    /** A clip for one hand; mirror when a right-hand clip plays on the left. */
    record HandedAnimation(Clip clip, boolean mirror) {}

    /**
     * The multiplier comes from the binding's effect expression; `add` may be null.
     */
    record LocomotionClip(Clip clip, float multiplier, List<ResolvedOverlay> overlays, boolean reverse, Clip add) {}

    /**
     * Clips are null where their name has no clip; camera values are passed through as the
     * bindings give them.
     */
    public record PassengerAnimation(int ruleId, Clip pose, Clip idle, Clip moving, float speedThreshold,
            float cameraHorizontal, float cameraVertical, float cameraDepth, float cameraFov, float cameraResponse,
            float riderVerticalOffset, float bankDegrees, float bankSensitivity, float verticalTiltDegrees,
            float verticalSensitivity, float tiltResponse, float idleStrength) {
        /**
         * Response is not checked, unlike `CameraProfile.isComplete`.
         */
        public boolean hasCamera() {
            return Float.isFinite(cameraHorizontal) && Float.isFinite(cameraVertical)
                    && Float.isFinite(cameraDepth) && Float.isFinite(cameraFov);
        }
    }

    /**
     * Event timing and chance are passed through from the rule unchanged.
     */
    record BiomeAnimation(int ruleId, Clip pose, String poseLayer, Clip event, String eventLayer,
            float minimumSeconds, float maximumSeconds, float chance, boolean eventWhileMoving) {}

    /**
     * The menu key and entries come from the compat bindings, in the bindings' order.
     */
    public record EmoteCatalog(String menuKey, List<Emote> entries) {}

    /** An emote of the pack; animation is a clip name. */
    public record Emote(String id, String displayName, String animation, String defaultKey, String face) {}
}
