// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher: the player renderers by skin model, the fishing hook and boat
// renderers, and rendering an entity at its place relative to the camera, then its shadow. Other entities have no
// renderer in the stand-in.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EntityRenderDispatcher {
    private Camera camera;
    private final ItemInHandRenderer itemInHandRenderer;
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(PlayerSkin.Model.class);
    private final FishingHookRenderer fishingHookRenderer;
    private final BoatRenderer boatRenderer;

    public EntityRenderDispatcher(Minecraft minecraft, EntityModelSet models, ItemRenderer itemRenderer) {
        itemInHandRenderer = new ItemInHandRenderer(minecraft, this, itemRenderer);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer,
                itemInHandRenderer, models);
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        fishingHookRenderer = new FishingHookRenderer(context);
        boatRenderer = new BoatRenderer(context);
    }

    /** Takes the frame's camera, which distances are measured from. */
    public void prepare(Camera camera) {
        this.camera = camera;
    }

    public double distanceToSqr(Entity entity) {
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position());
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player)
            return (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model());
        if (entity instanceof FishingHook) return (EntityRenderer<? super T>) fishingHookRenderer;
        if (entity instanceof Boat) return (EntityRenderer<? super T>) boatRenderer;
        // Every other entity type gets null here; Minecraft's dispatcher has a renderer for every
        // entity type.
        return null;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        pose.pushPose();
        pose.translate(x + offset.x, y + offset.y, z + offset.z);
        renderer.render(entity, yaw, partialTick, pose, buffers, light);
        pose.translate(-offset.x, -offset.y, -offset.z);
        if (renderer.shadowRadius > 0.0F && !entity.isInvisible())
            renderShadow(pose, buffers, entity, 1.0F, partialTick, entity.level(), Math.min(renderer.shadowRadius, 32.0F));
        pose.popPose();
    }

    /** The shadow under the entity, drawn from the pose at its feet (the stand-in draws none). */
    private static void renderShadow(PoseStack pose, MultiBufferSource buffers, Entity entity, float weight,
            float partialTick, Level level, float size) {
    }
}
