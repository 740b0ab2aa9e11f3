/*
 * Checks that marks set for a skin are written to face_marks.json as one text row per face row,
 * and that they come back unchanged after a resource reload.
 */
package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModLoader;

class FaceMarksTest {
	@Test
	void thePlayersMarksAreSavedAndReadBackAfterAReload(@TempDir Path dir) throws IOException {
		ModLoader loader = ModLoader.start(dir, List.of());
		ResourceLocation skin = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
		// Marks form an 8x8 grid of face cells indexed row * 8 + col, so 2 * 8 + 1 is row 2,
		// column 1.
		int[] marks = new int[64];
		marks[2 * 8 + 1] = marks[2 * 8 + 2] = marks[2 * 8 + 5] = marks[2 * 8 + 6] = FaceMarks.BROW;
		marks[4 * 8 + 1] = marks[4 * 8 + 6] = FaceMarks.WHITE;
		marks[4 * 8 + 2] = marks[4 * 8 + 5] = FaceMarks.PUPIL;
		FaceMarks.set(skin, marks);

		// The saved entry sits under the skin's key and holds eight strings, one per row. It uses
		// '.' for an empty cell and b, w and p for brow, white and pupil.
		JsonArray rows = JsonParser.parseString(Files.readString(dir.resolve("config/punchy_moves/face_marks.json")))
				.getAsJsonObject().getAsJsonArray(FaceMarks.key(skin));
		assertEquals(List.of("........", "........", ".bb..bb.", "........", ".wp..pw.", "........", "........",
				"........"), rows.asList().stream().map(row -> row.getAsString()).toList());

		// A resource reload forgets everything read off skins; the marks come back from the file.
		loader.reload(List.of());
		assertArrayEquals(marks, FaceMarks.marks(skin));
	}
}
