// Stand-in for Minecraft 1.21.1's GameRenderer: a frame turns the player by the mouse, sets up the camera, renders the
// level and, in first person, the hands; then the GUI and the toasts over it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private GuiGraphics lastGui;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void tick() {
        mainCamera.tick();
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        minecraft.mouseHandler.turnPlayer();
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) renderLevel(deltaTracker);
        lastGui = new GuiGraphics(minecraft);
        minecraft.renderGui(lastGui, deltaTracker.getGameTimeDeltaPartialTick(false));
        minecraft.getToasts().render(lastGui);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), partialTick);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(getFov(mainCamera, partialTick, true)),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, 256.0F);
        Matrix4f frustum = new Matrix4f().rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, frustum, projection);
        renderItemInHand(partialTick);
    }

    /** The field of view in degrees: the FOV option for the world, 70 for the hands. */
    private double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        return useFovSetting ? minecraft.options.fov().get() : 70.0;
    }

    /** In first person, the local player's hands and held items. */
    private void renderItemInHand(float partialTick) {
        if (!minecraft.options.getCameraType().isFirstPerson() || minecraft.player == null) return;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partialTick, new PoseStack(),
                buffers, minecraft.player, LightTexture.FULL_BRIGHT);
        buffers.endBatch();
    }

    /** The GUI drawn in the last frame, for callers that read back what was drawn. */
    public GuiGraphics lastGui() {
        return lastGui;
    }
}
