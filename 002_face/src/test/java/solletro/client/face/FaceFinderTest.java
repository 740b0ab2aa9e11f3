package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FaceFinderTest {
	/**
	 * ARGB colours, all fully opaque.
	 */
	private static final int SKIN = 0xFFC8966E, HAIR = 0xFF3B2414, WHITE = 0xFFFFFFFF, PUPIL = 0xFF4A3C8C,
			MOUTH = 0xFF6E3C28;

	/** A 64x64 skin with a plain face (hair on rows 0-1) and an empty hat layer. */
	private static int[] skin() {
		int[] argb = new int[64 * 64];
		for (int r = 0; r < 8; r++) for (int c = 0; c < 8; c++) face(argb, 8, c, r, r < 2 ? HAIR : SKIN);
		return argb;
	}

	/** Paints cell (c, r) of the face whose left edge is at texture column x (8 base, 40 hat). */
	private static void face(int[] argb, int x, int c, int r, int color) {
		// The head's front faces lie on texture rows 8-15. Cell (2, 4) of the base face is index
		// 12 * 64 + 10 = 778.
		argb[(8 + r) * 64 + x + c] = color;
	}

	/** Default-skin eyes on row 4: white and pupil, mirrored. */
	private static void eyes(int[] argb, int x) {
		face(argb, x, 1, 4, WHITE);
		face(argb, x, 2, 4, PUPIL);
		face(argb, x, 5, 4, PUPIL);
		face(argb, x, 6, 4, WHITE);
	}

	@Test
	void findsTheEyesOfADefaultLikeFace() {
		int[] argb = skin();
		eyes(argb, 8);
		face(argb, 8, 3, 6, MOUTH);
		face(argb, 8, 4, 6, MOUTH);
		// White, pupil and mouth together read as the default-skin rig, and the finder is sure.
		assertEquals(new FaceFinder.Found(FaceRig.DEFAULT_SKINS, true), FaceFinder.read(argb, 64, 64, false));
	}

	@Test
	void readsEyesOnTheHatLayerOnlyWithTheHat() {
		int[] argb = skin();
		eyes(argb, 40);
		// Without the hat the face is blank: nothing found, not sure.
		assertEquals(new FaceFinder.Found(null, false), FaceFinder.read(argb, 64, 64, false));
		// With the hat flag, the eyes on the hat layer at column 40 are read.
		FaceFinder.Found found = FaceFinder.read(argb, 64, 64, true);
		assertTrue(found.sure());
		// The right-hand eye's white is on its outer column 6 and its pupil on the inner column 5,
		// mirroring the left eye.
		assertEquals(List.of(new FaceRig.Eye(1, 4, 2, 1, 1, 3, true, 1, 4, 2, 1),
				new FaceRig.Eye(5, 4, 2, 1, 5, 3, true, 6, 4, 5, 1)), found.rig().eyes());
	}
}
