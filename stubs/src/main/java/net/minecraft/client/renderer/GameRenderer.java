// Stand-in for Minecraft 1.21.1's GameRenderer: a frame sets up the camera, renders the level, then the GUI.
package net.minecraft.client.renderer;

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
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !minecraft.options.getCameraType().isFirstPerson(),
                minecraft.options.getCameraType().isMirrored(), partialTick);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(minecraft.options.fov().get()),
                (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight(), 0.05F, 256.0F);
        Matrix4f frustum = new Matrix4f().rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
        minecraft.levelRenderer.renderLevel(deltaTracker, false, mainCamera, this, lightTexture, frustum, projection);
    }

    /** The GUI drawn in the last frame, for callers that read back what was drawn. */
    public GuiGraphics lastGui() {
        return lastGui;
    }
}
