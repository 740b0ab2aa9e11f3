/*
 * Checks that starting the loader on a temporary game directory with no resource packs reads face
 * files from config/punchy_moves/faces. It writes one eye shape and one look that names it, starts
 * the loader, then reads the look back through FaceLibrary and opens the face menu.
 */
package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.menu.api.PunchyMenus;
import standin.ModLoader;

class PunchyExpressionsTest {
	@Test
	void startReadsThePlayersFaceFolderAndRegistersTheMenu(@TempDir Path dir) throws IOException {
		Path faces = Files.createDirectories(dir.resolve("config/punchy_moves/faces"));
		// The slit shape holds one 2x2 grid whose two rows mark a diagonal; the draw assertion
		// below expects those rows back, each ending in a newline.
		Files.writeString(Files.createDirectories(faces.resolve("shapes")).resolve("slit.json"),
				"{\"grids\": {\"2x2\": [\"#.\", \".#\"]}}");
		// The look names the slit shape for its eyes, so its first form must be the same instance
		// the library holds under that name.
		Files.writeString(Files.createDirectories(faces.resolve("looks")).resolve("sly.json"),
				"{\"eyes\": \"slit\", \"wide\": 0.5}");
		ModLoader.start(dir, List.of());

		FaceExpression sly = FaceLibrary.look("sly");
		assertEquals(0.5f, sly.part(FaceExpression.WIDE));
		assertSame(FaceLibrary.shape("slit"), sly.form(0));
		assertEquals("#.\n.#\n", ((FaceGridShape) sly.form(0)).draw(2, 2, 0, 0f));
		assertTrue(PunchyMenus.open(null, "punchy_moves:face"));
	}
}
