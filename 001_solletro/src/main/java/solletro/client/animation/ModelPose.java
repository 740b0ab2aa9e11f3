package solletro.client.animation;

import net.minecraft.client.model.geom.ModelPart;

/** The nine pose values of a model part (rotations in radians), kept to be put back later. */
public record ModelPose(float x, float y, float z, float xRot, float yRot, float zRot,
        float xScale, float yScale, float zScale) {
    public static ModelPose capture(ModelPart part) {
        return new ModelPose(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                part.xScale, part.yScale, part.zScale);
    }

    /** Writes all nine values back to the part. */
    public void apply(ModelPart part) {
        part.x = x;
        part.y = y;
        part.z = z;
        part.xRot = xRot;
        part.yRot = yRot;
        part.zRot = zRot;
        part.xScale = xScale;
        part.yScale = yScale;
        part.zScale = zScale;
    }
}
