package solletro.client.face;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import solletro.client.face.api.FacePose;

/**
 * Glinting eyes: the glint cells are written into a private copy of the
 * skin's texture, and the model renders through that copy. The copy is made
 * once per skin and rebuilt only when its glint cells change.
 */
public final class FaceGlints {
	/** skins scaled past this get no copy */
	static final int MAX_SCALE = 4;

	/** one private copy per skin, rebuilt whenever its glint cells differ */
	private static final Map<ResourceLocation, Copy> COPIES = new HashMap<>();
	/**
	 * Counts ids ever made, so a released id is never registered again.
	 */
	private static int made;

	private FaceGlints() {}

	private record Copy(long[] glints, ResourceLocation texture) {}

	/** The texture the model renders with: the glinting copy, or the skin
	 *  itself whenever the glint cannot be shown. */
	public static ResourceLocation texture(FacePose state, ResourceLocation skin,
			boolean hatShown, boolean own) {
		if (!FaceSettings.faces() || state.isSpectator()
				|| state.skinTexture() == null || state.isInvisibleToPlayer()
				|| !skin.equals(state.skinTexture())
				|| !FaceStates.withHat(hatShown, skin)) {
			return skin;
		}
		FaceRig rig = FaceSkins.rig(skin, true, own);
		if (rig == null) {
			return skin;
		}
		FacePalette palette = FacePalette.of(skin, rig, true);
		if (!palette.anyGlint()) {
			return skin;
		}
		Copy copy = COPIES.get(skin);
		// The glint masks are compared by content, not by identity.
		if (copy == null || !Arrays.equals(copy.glints(), palette.glints)) {
			// a skin whose glints changed gets a new texture id; release the old one
			if (copy != null) {
				Minecraft.getInstance().getTextureManager().release(copy.texture());
				// Removing the entry before make means a failed make leaves no stale copy, and the
				// next call tries again.
				COPIES.remove(skin);
			}
			copy = make(skin, palette);
			if (copy == null) return skin;
			COPIES.put(skin, copy);
		}
		return copy.texture();
	}

	/** the skin data changed: drop its private copy */
	static void invalidate(ResourceLocation skin) {
		Copy copy = COPIES.remove(skin);
		if (copy != null) {
			Minecraft.getInstance().getTextureManager().release(copy.texture());
		}
	}

	static void clear() {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		for (Copy copy : COPIES.values()) {
			textures.release(copy.texture());
		}
		COPIES.clear();
	}

	private static Copy make(ResourceLocation skin, FacePalette palette) {
		int scale = FaceSkins.scale(skin);
		FaceSkins.Pixels full = scale > MAX_SCALE ? null : FaceSkins.fullSize(skin);
		// The width must be exactly 64 cells at this scale, and the data must fill width times
		// height.
		if (full == null || full.width() != 64 * scale
				|| full.argb().length < full.width() * full.height()) {
			return null;
		}
		// The clone leaves the skin's pixel array untouched.
		int[] pixels = full.argb().clone();
		// clear the hat front block over each glinting face cell
		for (long cells : palette.glints) {
			// Each long is an 8x8 cell mask whose bit n maps to column 40 + n % 8 and row 8 + n /
			// 8. For example, bit 9 maps to (41, 9).
			for (int cell = 0; cell < 64; cell++) {
				if ((cells >>> cell & 1L) != 0) {
					SkinGrid.writeBlock(pixels, full.width(), scale,
							40 + cell % 8, 8 + cell / 8, 0);
				}
			}
		}

		NativeImage image = new NativeImage(full.width(), full.height(), false);
		for (int y = 0; y < full.height(); y++) {
			for (int x = 0; x < full.width(); x++) {
				image.setPixelRGBA(x, y, NativePixels.abgr(pixels[y * full.width() + x]));
			}
		}
		ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("punchy_moves",
				"face_glints/" + (made++));
		Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(image));
		// Cloned so later writes to the palette's array cannot change the stored key.
		return new Copy(palette.glints.clone(), texture);
	}
}
