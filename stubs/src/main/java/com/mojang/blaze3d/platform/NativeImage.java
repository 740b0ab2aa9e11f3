// Stand-in for Minecraft 1.21.1's NativeImage: an RGBA image in memory (pixels kept as ABGR ints, as the game's
// getPixelRGBA/setPixelRGBA use them), read from PNG with ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] abgr;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) result.setPixelRGBA(x, y, swap(image.getRGB(x, y)));
        return result;
    }

    private static int swap(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return abgr[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int color) {
        abgr[x + y * width] = color;
    }

    /** The pixels as ARGB, row by row. */
    public int[] makePixelArray() {
        int[] argb = new int[abgr.length];
        for (int i = 0; i < argb.length; i++) argb[i] = swap(abgr[i]);
        return argb;
    }

    @Override
    public void close() {
    }
}
