/*
 * Loads a face pack from the test resources and checks that its looks and shapes are registered,
 * while files that cannot be read are left out without stopping the rest.
 */
package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModLoader;

class FacePackLoaderTest {
	@Test
	void aFacePackGivesItsLooksAndShapesAndSkipsBadFiles(@TempDir Path dir) {
		ModLoader.start(dir, List.of(Path.of("src/test/resources/packs/faces")));

		FaceExpression wink = FaceLibrary.look("wink");
		assertEquals(0.3f, wink.part(FaceExpression.TILT), 1e-6f);
		assertSame(FaceLibrary.shape("gap"), wink.form(1));
		// Drawn with these arguments, the pack's gap shape gives one text row whose middle cell is
		// empty.
		assertEquals("#.#\n", ((FaceGridShape) wink.form(1)).draw(3, 1, 0, 0f));
		// broken.json is not JSON, bad.json has a row wider than its grid.
		assertNull(FaceLibrary.look("broken"));
		// Bad.json's oversized row loses the whole shape rather than being cut to fit.
		assertNull(FaceLibrary.shape("bad"));
	}
}
