/*
 * Keeps a static registry of fishing rod rigs that is rebuilt on resource reload. reload reads
 * every definition JSON under the definitions path that names swinging or line bones, finds each
 * listed fishing rod item's models, follows each model's parent chain to the first elements array
 * and builds a RodRig from it. At render time, match splits an item's baked quads into still and
 * hanging lists for the first rig whose drawn parts are all present. tip gives that rig's pivot,
 * or for other rods an estimated far end of the model. Results are cached in identity maps keyed
 * by the first quad, and reload clears them; before reload, rigs is empty and match returns null.
 */
package solletro.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RodRigs {
	private static final Logger LOGGER = LoggerFactory.getLogger(RodRigs.class);
	private static final String DEFINITIONS = "punchy/model_parts_items/definitions";
	/**
	 * Fallback tip for flat sprite models, empty quad lists, or when no far vertex is found.
	 */
	private static final Vector3fc SPRITE_TIP = new Vector3f(0.875f, 0.90625f, 0.5f);
	/**
	 * Vertices within this distance of the farthest one count as part of the tip.
	 */
	private static final float END_DEPTH = 0.03125f;
	/**
	 * Reload replaces the whole map rather than changing it.
	 */
	private static Map<Item, List<RodRig>> rigs = Map.of();
	/**
	 * Keyed by the identity of a quad list's first quad.
	 */
	private static final Map<BakedQuad, Match> MATCHES = new IdentityHashMap<>();
	private static final Map<BakedQuad, Vector3fc> RIGHT_TIPS = new IdentityHashMap<>();
	private static final Map<BakedQuad, Vector3fc> LEFT_TIPS = new IdentityHashMap<>();

	private RodRigs() {
	}

	public record Match(RodRig rig, List<BakedQuad> still, List<BakedQuad> hanging, int size) {
	}

	public static void reload(ResourceManager manager) {
		FishingRodLines.clear();
		MATCHES.clear();
		RIGHT_TIPS.clear();
		LEFT_TIPS.clear();
		Map<Item, List<RodRig>> found = new HashMap<>();

		for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(
			DEFINITIONS,
			location -> location.getPath().endsWith(".json")
		).entrySet()) {
			JsonObject definition = read(entry.getValue());

			if (definition == null) continue;

			Set<String> swinging = swingingBones(definition);
			Set<String> lines = strings(definition.get("hide_bones_while_cast"));
			// Definitions that name neither swinging nor line bones are skipped.
			if (swinging.isEmpty() && lines.isEmpty()) continue;

			for (String itemId : strings(definition.get("items"))) {
				ResourceLocation item = ResourceLocation.tryParse(itemId);
				Item rod = item == null ? null : BuiltInRegistries.ITEM.get(item);

				// Ids that fail to parse or do not resolve to a FishingRodItem are skipped.
				if (!(rod instanceof FishingRodItem)) continue;

				for (ResourceLocation model : itemModels(manager, item)) {
					JsonArray elements = elements(manager, model);
					RodRig rig = readRig(model, elements, swinging, lines);
					// An item can collect one rig per model in its item definition, and match
					// tries them in that order.
					if (rig != null) found.computeIfAbsent(rod, ignored -> new ArrayList<>()).add(rig);
				}
			}
		}

		rigs = found;

		if (!found.isEmpty()) {
			LOGGER.info("Fishing rods with a hanging line to swing in third person: {}", found.keySet());
		}
	}

	private static RodRig readRig(ResourceLocation model, JsonArray elements, Set<String> swinging, Set<String> lines) {
		if (elements == null) return null;

		try {
			return RodRig.of(elements, swinging, lines);
		} catch (RuntimeException e) {
			// A model whose geometry throws, e.g. a non-number in from, is logged and skipped
			// without aborting the reload.
			LOGGER.warn("Ignoring invalid fishing rod geometry in {}", model, e);
			return null;
		}
	}

	public static Match match(Item rod, List<BakedQuad> quads) {
		List<RodRig> candidates = rigs.get(rod);

		if (candidates == null || quads.isEmpty()) return null;

		Match known = MATCHES.get(quads.get(0));

		// The stored size guards against a different list that shares the same first quad. Failed
		// searches are cached as a Match with a null rig so they are not repeated.
		if (known == null || known.size() != quads.size()) {
			known = new Match(null, List.of(), List.of(), quads.size());

			for (RodRig rig : candidates) {
				Match split = split(rig, quads);
				if (split != null) {
					known = split;
					break;
				}
			}

			MATCHES.put(quads.get(0), known);
		}

		return known.rig() == null ? null : known;
	}

	public static Vector3fc tip(Item rod, List<BakedQuad> quads, ItemTransform transform, boolean left) {
		Match known = match(rod, quads);
		if (known != null) return known.rig().pivot();
		if (quads.isEmpty()) return SPRITE_TIP;

		Map<BakedQuad, Vector3fc> cache = left ? LEFT_TIPS : RIGHT_TIPS;
		// There is one cache per hand because the far end depends on the hand transform.
		return cache.computeIfAbsent(quads.get(0), ignored -> farEnd(quads, transform, left));
	}

	private static Match split(RodRig rig, List<BakedQuad> quads) {
		List<BakedQuad> still = new ArrayList<>();
		List<BakedQuad> hanging = new ArrayList<>();
		boolean[] seen = new boolean[rig.parts()];

		for (BakedQuad quad : quads) {
			int part = rig.partOf(
				LegacyQuad.position(quad, 0),
				LegacyQuad.position(quad, 1),
				LegacyQuad.position(quad, 2),
				LegacyQuad.position(quad, 3)
			);

			// Quads matching no hanging part count as still.
			if (part < 0) {
				still.add(quad);
			} else {
				hanging.add(quad);
				seen[part] = true;
			}
		}

		for (int i = 0; i < seen.length; i++) {
			// A rig matches only when every drawn part gets at least one quad.
			if (!seen[i] && rig.drawn(i)) return null;
		}

		return new Match(rig, List.copyOf(still), List.copyOf(hanging), quads.size());
	}

	/**
	 * The middle of the model's distinct vertices farthest from the hand.
	 */
	private static Vector3fc farEnd(List<BakedQuad> quads, ItemTransform transform, boolean left) {
		// A flat sprite model uses the fixed sprite tip.
		boolean sprite = true;

		for (BakedQuad quad : quads) {
			for (int i = 0; i < 4; i++) {
				float z = LegacyQuad.position(quad, i).z();
				// A model counts as a sprite only if every vertex z lies within about 0.031 of
				// 0.5.
				if (z < 0.46865F || z > 0.53135F) sprite = false;
			}
		}

		if (sprite) return SPRITE_TIP;

		PoseStack pose = new PoseStack();
		FishingRodAnchor.applyBakedItemTransform(pose, transform, left);
		Matrix4f hand = new Matrix4f(pose.last().pose());
		Vector3f root = new Vector3f();
		float farthest = 0f;

		for (BakedQuad quad : quads) {
			for (int i = 0; i < 4; i++) {
				// The distance is from the origin after the hand transform.
				farthest = Math.max(farthest, hand.transformPosition(LegacyQuad.position(quad, i), root).length());
			}
		}

		Vector3f span = new Vector3f();
		int points = 0;
		// Faces share corners, so each distinct vertex is counted once.
		Set<Vector3fc> counted = new LinkedHashSet<>();

		for (BakedQuad quad : quads) {
			for (int i = 0; i < 4; i++) {
				Vector3fc position = LegacyQuad.position(quad, i);

				// Vertices within END_DEPTH of the farthest are averaged in untransformed model
				// space, and counted removes repeats. For example, the four corners of a tip face
				// average to that face's center.
				if (hand.transformPosition(position, root).length() >= farthest - END_DEPTH && counted.add(new Vector3f(position))) {
					span.add(position);
					points++;
				}
			}
		}

		return points == 0 ? SPRITE_TIP : span.div(points);
	}

	private static Set<String> swingingBones(JsonObject definition) {
		Set<String> bones = new LinkedHashSet<>();
		JsonElement physics = definition.get("bone_physics");

		if (physics != null && physics.isJsonArray()) {
			for (JsonElement entry : physics.getAsJsonArray()) {
				// bone_physics may be an array of objects or one object; their keys are the bone
				// names.
				if (entry.isJsonObject()) bones.addAll(entry.getAsJsonObject().keySet());
			}
		} else if (physics != null && physics.isJsonObject()) {
			bones.addAll(physics.getAsJsonObject().keySet());
		}

		return bones;
	}

	private static Set<String> strings(JsonElement element) {
		Set<String> values = new LinkedHashSet<>();

		if (element != null && element.isJsonArray()) {
			for (JsonElement value : element.getAsJsonArray()) {
				// Accepts an array of strings or a single value; array entries that are not
				// primitives are dropped.
				if (value.isJsonPrimitive()) values.add(value.getAsString());
			}
		} else if (element != null && element.isJsonPrimitive()) {
			values.add(element.getAsString());
		}

		return values;
	}

	private static Set<ResourceLocation> itemModels(ResourceManager manager, ResourceLocation item) {
		Set<ResourceLocation> models = new LinkedHashSet<>();
		// Reads items/<path>.json in the item's namespace.
		JsonObject definition = read(manager.getResource(ResourceLocation.fromNamespaceAndPath(
			item.getNamespace(),
			"items/" + item.getPath() + ".json"
		)));

		if (definition != null) collectModels(definition, models);

		return models;
	}

	private static void collectModels(JsonElement source, Set<ResourceLocation> models) {
		if (source.isJsonObject()) {
			JsonObject object = source.getAsJsonObject();
			JsonElement type = object.get("type");
			JsonElement model = object.get("model");

			// Any object anywhere in the tree whose type is "model" or "minecraft:model" and whose
			// model is a string adds that model, so nested branches are all collected.
			if (
				type != null
					&& type.isJsonPrimitive()
					&& model != null
					&& model.isJsonPrimitive()
					&& (type.getAsString().equals("minecraft:model") || type.getAsString().equals("model"))
			) {
				ResourceLocation location = ResourceLocation.tryParse(model.getAsString());
				if (location != null) models.add(location);
			}

			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				collectModels(entry.getValue(), models);
			}
		} else if (source.isJsonArray()) {
			for (JsonElement entry : source.getAsJsonArray()) collectModels(entry, models);
		}
	}

	/** The elements of the model or of its nearest parent that has them. */
	private static JsonArray elements(ResourceManager manager, ResourceLocation model) {
		ResourceLocation current = model;

		// Follows parent links up to 16 levels and stops at builtin/ models or when there is no
		// parent. A missing or unreadable file returns null.
		for (int depth = 0; depth < 16 && current != null && !current.getPath().startsWith("builtin/"); depth++) {
			JsonObject json = read(manager.getResource(ResourceLocation.fromNamespaceAndPath(
				current.getNamespace(),
				"models/" + current.getPath() + ".json"
			)));

			if (json == null) return null;
			if (json.has("elements") && json.get("elements").isJsonArray()) return json.getAsJsonArray("elements");

			current = json.has("parent") && json.get("parent").isJsonPrimitive()
				? ResourceLocation.tryParse(json.get("parent").getAsString())
				: null;
		}

		return null;
	}

	private static JsonObject read(Optional<Resource> resource) {
		return resource.map(RodRigs::read).orElse(null);
	}

	private static JsonObject read(Resource resource) {
		try (Reader reader = resource.openAsReader()) {
			JsonElement json = JsonParser.parseReader(reader);
			return json.isJsonObject() ? json.getAsJsonObject() : null;
		} catch (Exception e) {
			// Any read or parse failure gives null, and the caller skips that file.
			return null;
		}
	}
}
