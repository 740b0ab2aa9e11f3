package solletro.client.face;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Skins for the tests: 64x64 ARGB pixels, worn as downloaded skins the way the game registers them. */
public final class Skins {
	/**
	 * All four colours have alpha 0xFF, so every painted pixel is opaque.
	 */
	static final int SKIN = 0xFFC8966E, HAIR = 0xFF3B2414, WHITE = 0xFFFFFFFF, PUPIL = 0xFF4A3C8C;

	private Skins() {
	}

	/** A skin with a plain face (hair on rows 0-1), and with default-skin eyes on row 4 when {@code eyes}. */
	public static int[] face(boolean eyes) {
		// Pixels never painted stay 0, fully transparent, so the hat layer and the rest of the
		// texture are empty.
		int[] argb = new int[64 * 64];
		for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) cell(argb, 8, c, r, r < 2 ? HAIR : SKIN);
		if (eyes) {
			cell(argb, 8, 1, 4, WHITE);
			cell(argb, 8, 2, 4, PUPIL);
			cell(argb, 8, 5, 4, PUPIL);
			cell(argb, 8, 6, 4, WHITE);
		}
		return argb;
	}

	/** Paints face cell (c, r) of the layer whose left edge is texture column x (8 the face, 40 the hat). */
	static void cell(int[] argb, int x, int c, int r, int color) {
		// The face layers span texture rows 8-15, so face cell (1, 4) is index (8 + 4) * 64 + 8 +
		// 1 = 777. c and r are not checked: values outside 0-7 paint a neighbouring area.
		argb[(8 + r) * 64 + x + c] = color;
	}

	/** Writes the pixels as a PNG file and registers it under {@code minecraft:skins/<name>} as a downloaded skin. */
	public static ResourceLocation download(Path dir, String name, int[] argb) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		// argb must hold 64 * 64 values, read row by row with a stride of 64.
		image.setRGB(0, 0, 64, 64, argb, 0, 64);
		ResourceLocation id = ResourceLocation.withDefaultNamespace("skins/" + name);
		try {
			Path file = dir.resolve(name + ".png");
			ImageIO.write(image, "png", file.toFile());
			HttpTexture texture = new HttpTexture(file.toFile(), "https://textures.invalid/" + name, id, false, null);
			texture.load();
			Minecraft.getInstance().getTextureManager().register(id, texture);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return id;
	}

	/** Puts a downloaded skin on a player. */
	public static ResourceLocation wear(AbstractClientPlayer player, Path dir, String name, int[] argb, boolean slim) {
		ResourceLocation id = download(dir, name, argb);
		// Only the texture and the arm model are set; cape and elytra stay null.
		player.setSkin(new PlayerSkin(id, null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, false));
		return id;
	}
}
