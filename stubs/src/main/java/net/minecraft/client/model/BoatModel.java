// Stand-in for Minecraft 1.21.1's BoatModel: a wooden boat's two paddles, swung by each side's rowing phase (the hull is
// not modelled).
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.Boat;

public class BoatModel extends ListModel<Boat> {
    private final ModelPart leftPaddle = paddle(9.0F, 0.0F);
    private final ModelPart rightPaddle = paddle(-9.0F, Mth.PI);

    private static ModelPart paddle(float z, float yRot) {
        ModelPart paddle = new ModelPart(List.of(), Map.of());
        paddle.setInitialPose(PartPose.offsetAndRotation(3.0F, -5.0F, z, 0.0F, yRot, 0.19634955F));
        paddle.resetPose();
        return paddle;
    }

    @Override
    public void setupAnim(Boat boat, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        animatePaddle(boat, 0, leftPaddle, limbSwing);
        animatePaddle(boat, 1, rightPaddle, limbSwing);
    }

    /** Pitches the paddle between 60 and 15 degrees up and swings it 45 degrees each way with the rowing phase. */
    private static void animatePaddle(Boat boat, int side, ModelPart paddle, float partialTick) {
        float phase = boat.getRowingTime(side, partialTick);
        paddle.xRot = Mth.lerp((Mth.sin(-phase) + 1.0F) / 2.0F, -Mth.PI / 3.0F, -Mth.PI / 12.0F);
        paddle.yRot = Mth.lerp((Mth.sin(-phase + 1.0F) + 1.0F) / 2.0F, -Mth.PI / 4.0F, Mth.PI / 4.0F);
        if (side == 1) paddle.yRot = Mth.PI - paddle.yRot;
    }

    @Override
    public Iterable<ModelPart> parts() {
        return List.of(leftPaddle, rightPaddle);
    }
}
