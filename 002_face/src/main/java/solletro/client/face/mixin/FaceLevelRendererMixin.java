/*
 * Marks the time each entity is rendered by calling FaceLayer.worldPass(true) at the head of
 * LevelRenderer.renderEntity and worldPass(false) when it returns.
 */
package solletro.client.face.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.face.FaceLayer;

@Mixin(LevelRenderer.class)
public abstract class FaceLevelRendererMixin {

    /**
     * With require = 0, Mixin does not fail when this injection finds no target. If the signature
     * does not match, the bracketing is skipped.
     */
    @Inject(method = "renderEntity", at = @At("HEAD"), require = 0)
    private void punchyexpressions$entityStart(Entity entity, double camX, double camY, double camZ,
            float partialTick, PoseStack poseStack, MultiBufferSource buffers, CallbackInfo ci) {
        FaceLayer.worldPass(true);
    }

    /**
     * A RETURN injection runs at each normal return of renderEntity, closing the span that the
     * head injection opened.
     */
    @Inject(method = "renderEntity", at = @At("RETURN"), require = 0)
    private void punchyexpressions$entityEnd(Entity entity, double camX, double camY, double camZ,
            float partialTick, PoseStack poseStack, MultiBufferSource buffers, CallbackInfo ci) {
        FaceLayer.worldPass(false);
    }
}
