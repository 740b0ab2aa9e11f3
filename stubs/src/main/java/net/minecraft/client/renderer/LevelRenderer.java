// Stand-in for Minecraft 1.21.1's LevelRenderer: renders each entity of the level relative to the camera (there are
// no blocks to draw).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Entities are drawn without culling and at full brightness, while the game culls them and lights
 * each one from the level.
 */
public class LevelRenderer {
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
            GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        RenderSystem.setProjectionMatrix(projectionMatrix, VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.getModelViewStack().pushMatrix().mul(frustumMatrix);
        RenderSystem.applyModelViewMatrix();
        minecraft.getEntityRenderDispatcher().prepare(camera);
        Vec3 cameraPosition = camera.getPosition();
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // The camera entity is skipped unless the camera is detached; the game also draws it
            // when it is a sleeping living entity.
            if (entity == camera.getEntity() && !camera.isDetached()) continue;
            renderEntity(entity, cameraPosition.x, cameraPosition.y, cameraPosition.z, partialTick, pose, buffers);
        }
        buffers.endBatch();
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    private void renderEntity(Entity entity, double camX, double camY, double camZ, float partialTick, PoseStack pose,
            MultiBufferSource buffers) {
        double x = Mth.lerp(partialTick, entity.xo, entity.getX());
        double y = Mth.lerp(partialTick, entity.yo, entity.getY());
        double z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        minecraft.getEntityRenderDispatcher().render(entity, x - camX, y - camY, z - camZ, yaw, partialTick, pose, buffers,
                LightTexture.FULL_BRIGHT);
    }
}
