// Stand-in for Minecraft 1.21.1's ItemRenderer: item models by item and drawing an item, counted in the buffer. On a
// resource reload the item models of the packs are baked (models/item/<item>.json or its nearest parent with
// elements, each face of an element a quad; no display transforms, no generated sprites); the host may also give an
// item quads. Otherwise a model has none.
package net.minecraft.client.renderer.entity;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ItemRenderer implements ResourceManagerReloadListener {
    private static final String ITEM_MODELS = "models/item";

    private final ItemColors itemColors = new ItemColors();
    private final Map<Item, BakedModel> models = new HashMap<>();

    /** Gives an item a model with these unculled quads. */
    public void setModel(Item item, List<BakedQuad> quads, ItemTransforms transforms) {
        models.put(item, new Model(quads, transforms));
    }

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        // Minecraft's ItemRenderer reload only rebuilds its model lookup; baking happens in the
        // model manager, which also handles generated sprites, display transforms and overrides.
        resources.listResources(ITEM_MODELS, file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            String name = file.getPath().substring(ITEM_MODELS.length() + 1, file.getPath().length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), name);
            Item item = BuiltInRegistries.ITEM.get(id);
            if (!id.equals(BuiltInRegistries.ITEM.getKey(item))) return;
            JsonArray elements = elements(resources, resource);
            if (elements != null) setModel(item, bake(elements), ItemTransforms.NO_TRANSFORMS);
        });
    }

    /** The elements of the model file or of its nearest parent that has them. */
    private static JsonArray elements(ResourceManager resources, Resource file) {
        for (int depth = 0; depth < 16; depth++) {
            JsonObject json;
            try (Reader reader = file.openAsReader()) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException | RuntimeException unreadable) {
                return null;
            }
            if (json.has("elements")) return json.getAsJsonArray("elements");
            ResourceLocation parent = json.has("parent") ? ResourceLocation.tryParse(json.get("parent").getAsString()) : null;
            Optional<Resource> next = parent == null ? Optional.empty() : resources.getResource(
                    ResourceLocation.fromNamespaceAndPath(parent.getNamespace(), "models/" + parent.getPath() + ".json"));
            if (next.isEmpty()) return null;
            file = next.get();
        }
        return null;
    }

    /** A quad for each face of each element, its corners turned by the element's rotation, in block units. */
    private static List<BakedQuad> bake(JsonArray elements) {
        List<BakedQuad> quads = new ArrayList<>();
        for (JsonElement entry : elements) {
            JsonObject element = entry.getAsJsonObject();
            Vector3f from = vector(element.getAsJsonArray("from")), to = vector(element.getAsJsonArray("to"));
            Matrix4f turn = new Matrix4f();
            if (element.has("rotation")) {
                JsonObject rotation = element.getAsJsonObject("rotation");
                Vector3f origin = vector(rotation.getAsJsonArray("origin"));
                Vector3f axis = switch (rotation.get("axis").getAsString()) {
                    case "x" -> new Vector3f(1.0F, 0.0F, 0.0F);
                    case "y" -> new Vector3f(0.0F, 1.0F, 0.0F);
                    default -> new Vector3f(0.0F, 0.0F, 1.0F);
                };
                // The rescale flag is ignored; Minecraft stretches the faces of a rescaled rotated
                // element back across the block.
                float angle = rotation.get("angle").getAsFloat() * Mth.DEG_TO_RAD;
                turn.translation(origin).rotate(angle, axis).translate(origin.negate());
            }
            for (String face : element.getAsJsonObject("faces").keySet()) {
                Direction direction = Direction.valueOf(face.toUpperCase(Locale.ROOT));
                int fixed = direction.getAxis().ordinal(), u = (fixed + 1) % 3, v = (fixed + 2) % 3;
                boolean positive = direction.getStepX() + direction.getStepY() + direction.getStepZ() > 0;
                int[] vertices = new int[32];
                for (int corner = 0; corner < 4; corner++) {
                    Vector3f point = new Vector3f();
                    point.setComponent(fixed, (positive ? to : from).get(fixed));
                    point.setComponent(u, (corner == 1 || corner == 2 ? to : from).get(u));
                    point.setComponent(v, (corner >= 2 ? to : from).get(v));
                    turn.transformPosition(point).div(16.0F);
                    // Only position ints 0 to 2 of each 8-int vertex are written; color, UV, light
                    // and normal stay zero, where Minecraft's face baking fills all of them.
                    for (int i = 0; i < 3; i++) vertices[corner * 8 + i] = Float.floatToRawIntBits(point.get(i));
                }
                quads.add(new BakedQuad(vertices, -1, direction, null, true));
            }
        }
        return quads;
    }

    private static Vector3f vector(JsonArray array) {
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Unknown items get a fresh empty model here; Minecraft returns the missing model and
        // resolves item overrides.
        return models.getOrDefault(stack.getItem(), new Model(List.of(), ItemTransforms.NO_TRANSFORMS));
    }

    public void render(ItemStack stack, ItemDisplayContext context, boolean left, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        pose.pushPose();
        model.getTransforms().getTransform(context).apply(left, pose);
        pose.translate(-0.5F, -0.5F, -0.5F);
        // The stub always uses the cutout entity type on the block atlas with no glint; Minecraft
        // picks the render type per item, adds foil for enchanted stacks, and hands
        // custom-renderer models to another renderer.
        renderModelLists(model, stack, light, overlay, pose, buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)));
        pose.popPose();
    }

    /** The model's quads of each face, then its unculled ones. */
    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
            VertexConsumer buffer) {
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            random.setSeed(42L);
            renderQuadList(pose, buffer, model.getQuads(null, direction, random), stack, light, overlay);
        }
        random.setSeed(42L);
        renderQuadList(pose, buffer, model.getQuads(null, null, random), stack, light, overlay);
    }

    private void renderQuadList(PoseStack pose, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack, int light,
            int overlay) {
        // Tint is ignored and every quad goes in white, while Minecraft colors tinted quads from
        // ItemColors.
        for (BakedQuad quad : quads) buffer.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
        render(stack, context, false, pose, buffers, light, overlay, getModel(stack, level, null, seed));
    }

    private record Model(List<BakedQuad> quads, ItemTransforms transforms) implements BakedModel {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return side == null ? quads : List.of();
        }

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }
    }
}
