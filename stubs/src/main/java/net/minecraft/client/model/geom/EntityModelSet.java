// Stand-in for Minecraft 1.21.1's EntityModelSet: bakes a model layer into a fresh part tree. Only the player layers
// (and the player's armour layers, the same tree) exist: the humanoid parts at their pivots (in pixels), with the
// skin's outer layers, cape and ear; no cubes.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (!List.of(ModelLayers.PLAYER, ModelLayers.PLAYER_SLIM, ModelLayers.PLAYER_INNER_ARMOR, ModelLayers.PLAYER_OUTER_ARMOR)
                .contains(layer))
            throw new IllegalArgumentException("No model for layer " + layer);
        float armY = layer.equals(ModelLayers.PLAYER_SLIM) ? 2.5F : 2.0F;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        part(parts, "head", 0.0F, 0.0F, 0.0F);
        part(parts, "hat", 0.0F, 0.0F, 0.0F);
        part(parts, "body", 0.0F, 0.0F, 0.0F);
        part(parts, "jacket", 0.0F, 0.0F, 0.0F);
        part(parts, "right_arm", -5.0F, armY, 0.0F);
        part(parts, "right_sleeve", -5.0F, armY, 0.0F);
        part(parts, "left_arm", 5.0F, armY, 0.0F);
        part(parts, "left_sleeve", 5.0F, armY, 0.0F);
        part(parts, "right_leg", -1.9F, 12.0F, 0.0F);
        part(parts, "right_pants", -1.9F, 12.0F, 0.0F);
        part(parts, "left_leg", 1.9F, 12.0F, 0.0F);
        part(parts, "left_pants", 1.9F, 12.0F, 0.0F);
        part(parts, "ear", 0.0F, 0.0F, 0.0F);
        part(parts, "cloak", 0.0F, 0.0F, 0.0F);
        return new ModelPart(List.of(), parts);
    }

    private static void part(Map<String, ModelPart> parts, String name, float x, float y, float z) {
        // Every part gets the same single cube here; in Minecraft each part has its own cubes.
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(-4.0F, 0.0F, -2.0F, 4.0F, 12.0F, 2.0F)), Map.of());
        part.setInitialPose(PartPose.offset(x, y, z));
        part.resetPose();
        parts.put(name, part);
    }
}
