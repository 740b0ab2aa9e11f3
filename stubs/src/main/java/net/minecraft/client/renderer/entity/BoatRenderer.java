// Stand-in for Minecraft 1.21.1's BoatRenderer: turns the pose to the boat's yaw, poses the boat's model (the raft's
// for bamboo) from its paddles, and draws it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.BoatModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.RaftModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.Boat;

public class BoatRenderer extends EntityRenderer<Boat> {
    private final BoatModel boatModel = new BoatModel();
    private final RaftModel raftModel = new RaftModel();

    public BoatRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.8F;
    }

    @Override
    public void render(Boat boat, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.translate(0.0F, 0.375F, 0.0F);
        // Unlike Minecraft's renderer, there is no hurt wobble, no bubble tilt and no water mask
        // inside the hull.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.mulPose(Axis.YP.rotationDegrees(90.0F));
        ListModel<Boat> model = boat.getVariant() == Boat.Type.BAMBOO ? raftModel : boatModel;
        model.setupAnim(boat, partialTick, 0.0F, -0.1F, 0.0F, 0.0F);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(boat))), light,
                OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(Boat boat) {
        return ResourceLocation.withDefaultNamespace("textures/entity/boat/" + boat.getVariant().name().toLowerCase() + ".png");
    }
}
