/*
 * Keeps the decoded pixels of every skin texture uploaded through HttpTexture, caught at the start
 * of upload, and hands them out through SkinImageSource. Images up to FULL_WIDTH stay as they are
 * with scale 1, while wider ones are reduced by SkinGrid.of to a 64-wide grid.
 */
package solletro.client.face.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.face.SkinGrid;
import solletro.client.face.SkinImageSource;

@Mixin(HttpTexture.class)
public abstract class FaceHttpTextureMixin implements SkinImageSource {

    /**
     * Volatile, so a thread that reads the image sees the latest reference written by upload.
     */
    @Unique
    private volatile SkinImageSource.Image solletro$skinImage;

    @Inject(method = "upload", at = @At("HEAD"))
    private void solletro$keepSkinPixels(NativeImage image, CallbackInfo ci) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = image.makePixelArray();
        // A 128x128 skin is HiDef but is still kept whole with scale 1, because it is no wider
        // than 256.
        if (width <= SkinImageSource.FULL_WIDTH) {
            solletro$skinImage = new SkinImageSource.Image(argb, width, height, 1);
            return;
        }
        // HiDef: reduce to one colour per logical texel; the grid is 64 wide and 64 or 32
        // texels high, with the scale it was recovered from
        SkinGrid grid = SkinGrid.of(argb, width, height);
        // A null grid clears the field, so readers get null and not the previous skin's pixels.
        solletro$skinImage = grid == null ? null
                : new SkinImageSource.Image(grid.argb(), 64, grid.height(), grid.scale());
    }

    @Override
    public SkinImageSource.Image solletro$skinImage() {
        return solletro$skinImage;
    }
}
