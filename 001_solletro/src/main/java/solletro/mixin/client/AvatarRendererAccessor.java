/*
 * Lets other code call the player renderer's protected setupRotations and scale methods directly.
 * A pose stack can then receive the same body rotation and scaling the renderer applies.
 */
package solletro.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerRenderer.class)
public interface AvatarRendererAccessor {
    @Invoker("setupRotations")
    void solletro$setupRotations(AbstractClientPlayer player, PoseStack pose, float bob, float yaw, float partial, float scale);

    @Invoker("scale")
    void solletro$scale(AbstractClientPlayer player, PoseStack pose, float partial);
}
