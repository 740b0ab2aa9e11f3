package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModLoader;

class FaceSkinsTest {
	/** A plain face (nothing the finder is sure of) with markers in the skin's top-left corner. */
	private static int[] markedSkin() {
		int[] argb = Skins.face(false);
		// The markers lie in the skin's top-left 8x8 corner at row * 64 + col, one pixel per face
		// cell.
		argb[4 * 64 + 1] = argb[4 * 64 + 6] = FaceMarker.WHITE;
		argb[4 * 64 + 2] = argb[4 * 64 + 5] = FaceMarker.PUPIL;
		argb[2 * 64 + 1] = argb[2 * 64 + 2] = argb[2 * 64 + 5] = argb[2 * 64 + 6] = FaceMarker.BROW;
		return argb;
	}

	/** Each eye as "col,row wide x high, white col, pupil col x width", each brow as "col,row x width". */
	private static List<String> layout(FaceRig rig) {
		// The rig is flattened to strings so the whole layout compares in one assertion.
		return Stream.concat(
			rig.eyes().stream().map(e -> e.col() + "," + e.row() + " " + e.width() + "x" + e.height() + " w" + e.whiteCol()
				+ " p" + e.pupilCol() + "x" + e.pupilWidth()),
			rig.brows().stream().map(b -> "brow " + b.col() + "," + b.row() + " x" + b.width())).toList();
	}

	@Test
	void aDownloadedSkinKeepsItsPixelsAndItsPaintedMarkersPlaceTheFace(@TempDir Path dir) {
		ModLoader.start(dir, List.of());
		int[] argb = markedSkin();
		ResourceLocation skin = Skins.download(dir, "marked", argb);

		// Another player's skin: the face comes from the markers alone, read off the pixels kept at upload.
		FaceRig rig = FaceSkins.rig(skin, false, false);
		// Each eye is 2 wide with its white on the outer column (1 and 6) and its pupil on the
		// inner one. The brows are read on row 2.
		assertEquals(List.of("1,4 2x1 w1 p2x1", "5,4 2x1 w6 p5x1", "brow 1,2 x2", "brow 5,2 x2"), layout(rig));
		assertArrayEquals(argb, FaceSkins.pixels(skin));

		// The player's own marks for the skin come before the skin's markers.
		int[] marks = new int[64];
		marks[3 * 8 + 3] = FaceMarks.PUPIL;
		FaceMarks.set(skin, marks);
		// The player's marks replace the markers entirely. A lone pupil with no white gives white
		// column -1.
		assertEquals(List.of("3,3 1x1 w-1 p3x1"), layout(FaceSkins.rig(skin, false, false)));
	}

	@Test
	void aCornerWithOtherPaintIsNoMarker() {
		int[] argb = markedSkin();
		assertEquals(FaceMarks.PUPIL, FaceMarker.read(argb, 64, 64)[4 * 8 + 2]);
		// Any other paint in the corner, here at (7, 7), means the corner is not read as markers
		// at all.
		argb[7 * 64 + 7] = 0xFF808080;
		assertNull(FaceMarker.read(argb, 64, 64));
	}
}
