package solletro.client.face.mixin;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.face.FaceLayer;

/** Draws the face effects held back for the end of the world render. */
@Mixin(LevelRenderer.class)
public abstract class FaceLateEffectsMixin {

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void punchyexpressions$drawLate(CallbackInfo ci) {
        FaceLayer.drawLate();
    }
}
