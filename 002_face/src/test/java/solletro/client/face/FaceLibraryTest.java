package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModLoader;

class FaceLibraryTest {
	@Test
	void thePlayersLookOverridesAndExtendsThePacksLookOfTheSameName(@TempDir Path dir) throws IOException {
		Path looks = Files.createDirectories(dir.resolve("config/punchy_moves/faces/looks"));
		// The player's wink sets only "wide". Everything else comes from the wink it extends.
		Files.writeString(looks.resolve("wink.json"), "{\"extends\": \"wink\", \"wide\": 0.5}");
		// The pack's wink: the "gap" eye shape on the left eye and a 0.3 tilt.
		ModLoader loader = ModLoader.start(dir, List.of(Path.of("src/test/resources/packs/faces")));

		FaceExpression wink = FaceLibrary.look("wink");
		assertEquals(0.5f, wink.part(FaceExpression.WIDE));
		// The tilt and the left eye's shape come from the pack, while "wide" comes from the
		// player's file.
		assertEquals(0.3f, wink.part(FaceExpression.TILT), 1e-6f);
		assertSame(FaceLibrary.shape("gap"), wink.form(1));

		// Reloaded without the pack, the player's wink is read again over the mod's own.
		loader.reload(List.of());
		// Without the pack, the unset parts fall back to the mod's own WINK, and "wide" stays 0.5.
		wink = FaceLibrary.look("wink");
		assertEquals(0.5f, wink.part(FaceExpression.WIDE));
		assertEquals(FaceExpression.WINK.part(FaceExpression.TILT), wink.part(FaceExpression.TILT));
		assertSame(FaceExpression.WINK.form(1), wink.form(1));
	}
}
