// Stand-in for Minecraft 1.21.1's HttpTexture: a downloaded skin; the host hands it the downloaded file, which is
// read and uploaded as the game does once the download is done.
package net.minecraft.client.renderer.texture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class HttpTexture extends SimpleTexture {
    private final File file;

    public HttpTexture(File file, String url, ResourceLocation fallback, boolean legacySkin, Runnable onDownloaded) {
        super(fallback);
        this.file = file;
    }

    /** Reads the downloaded file and uploads it. */
    public void load() throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            upload(NativeImage.read(in));
        }
    }

    private void upload(NativeImage image) {
        image.close();
    }
}
