// Stand-in for Minecraft 1.21.1's FishingHookRenderer: the line of a cast fishing rod, a strip of 17 points sagging
// from the bobber up to the hand of the player fishing (the bobber itself is not drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public class FishingHookRenderer extends EntityRenderer<FishingHook> {
    public FishingHookRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(FishingHook hook, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Minecraft takes the angler from hook.getPlayerOwner(); the stub searches the level's
        // players for one whose fishing field is this hook.
        Player player = hook.level().players().stream().filter(p -> p.fishing == hook).findFirst().orElse(null);
        if (player == null) return;
        float swing = Mth.sin((float) Math.sqrt(player.getAttackAnim(partialTick)) * Mth.PI);
        // Only the third-person hand point is used; Minecraft switches to a camera-relative point
        // for the local player in first person.
        Vec3 hand = getPlayerHandPos(player, swing, partialTick);
        Vec3 bobber = hook.getPosition(partialTick).add(0.0, 0.25, 0.0);
        float dx = (float) (hand.x - bobber.x);
        float dy = (float) (hand.y - bobber.y);
        float dz = (float) (hand.z - bobber.z);
        VertexConsumer line = buffers.getBuffer(RenderType.lineStrip());
        for (int i = 0; i <= 16; i++) {
            float t = i / 16.0F;
            // No normal is set; Minecraft gives each line vertex a normal along its segment.
            line.addVertex(pose.last(), dx * t, dy * (t * t + t) * 0.5F + 0.25F, dz * t).setColor(0xFF000000);
        }
    }

    /** Where the line leaves the player: beside the body at the rod's side, below the eyes. */
    private Vec3 getPlayerHandPos(Player player, float swing, float partialTick) {
        int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        if (!player.getMainHandItem().is(Items.FISHING_ROD)) side = -side;
        float bodyYaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        double sin = Mth.sin(bodyYaw), cos = Mth.cos(bodyYaw);
        double across = side * 0.35 * player.getScale(), ahead = 0.8 * player.getScale();
        return player.getEyePosition(partialTick).add(-cos * across - sin * ahead,
                (player.isCrouching() ? -0.1875 : 0.0) - 0.45 * player.getScale(), -sin * across + cos * ahead);
    }

    @Override
    public ResourceLocation getTextureLocation(FishingHook hook) {
        return ResourceLocation.withDefaultNamespace("textures/entity/fishing_hook.png");
    }
}
