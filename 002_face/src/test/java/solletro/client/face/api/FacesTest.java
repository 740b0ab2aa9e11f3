package solletro.client.face.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

import solletro.client.face.FaceExpression;
import solletro.client.face.FaceLibrary;
import solletro.client.face.Skins;
import solletro.client.face.SmallHost;
import standin.Game;
import standin.ModLoader;

class FacesTest {
	/**
	 * Drawn-map keys take the form render type name followed by the texture in brackets; this is
	 * the texture part for the face marks.
	 */
	private static final String MARKS = "punchy_moves:textures/face/marks.png";

	@Test
	void aHostsPoseAndAvatarAlphaReachTheFaceLayer(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		Skins.wear(game.player, dir, "own", Skins.face(true), false);
		ResourceLocation posed = Skins.download(dir, "posed", Skins.face(true));
		SmallHost host = SmallHost.register();
		// F5 leaves first person, so the local player is rendered and the face layer runs for it.
		game.press(GLFW.GLFW_KEY_F5);
		game.tick();
		game.frame(0f);
		Map<String, Integer> drawn = game.minecraft.renderBuffers().bufferSource().drawn();
		assertTrue(drawn.containsKey("entity_cutout_no_cull[" + MARKS + "]"), drawn.toString());
		// At full alpha the marks are drawn with the cutout type only.
		assertFalse(drawn.containsKey("entity_translucent[" + MARKS + "]"), drawn.toString());

		// The host fades the avatar and poses it with another skin: the face is drawn translucent, from that skin.
		host.alpha = 0.5f;
		host.skin = posed;
		game.frame(0f);
		// After alpha drops to 0.5, both the marks and the face from the posed skin use the
		// translucent type.
		assertTrue(drawn.containsKey("entity_translucent[" + MARKS + "]"), drawn.toString());
		assertTrue(drawn.containsKey("entity_translucent[" + posed + "]"), drawn.toString());
	}

	@Test
	void studioFacesShowOverThePacksUntilCleared(@TempDir Path dir) {
		ModLoader.start(dir, List.of(Path.of("src/test/resources/packs/faces")));
		// The pack's wink: a 0.3 tilt. The studio's wink extends it.
		assertNull(Faces.showStudioFaces("{\"dots\": {\"grids\": {\"2x1\": [\"#.\"]}}}",
			"{\"studio\": {\"eyes\": \"dots\", \"wide\": 0.4}, \"wink\": {\"extends\": \"wink\", \"wide\": 0.2}}"));
		assertEquals(0.4f, FaceLibrary.look("studio").part(FaceExpression.WIDE));
		assertSame(FaceLibrary.shape("dots"), FaceLibrary.look("studio").form(0));
		// The studio's wink extends the pack's wink of the same name: it sets wide to 0.2 and
		// keeps the pack's 0.3 tilt.
		assertEquals(0.2f, FaceLibrary.look("wink").part(FaceExpression.WIDE));
		assertEquals(0.3f, FaceLibrary.look("wink").part(FaceExpression.TILT), 1e-6f);

		// Shown again, the studio's faces replace those it showed; a look with an unknown shape is refused, saying why.
		assertEquals("look bad: no eye shape called nowhere",
			Faces.showStudioFaces("", "{\"bad\": {\"eyes\": \"nowhere\"}}"));
		assertNull(FaceLibrary.look("studio"));
		assertNull(FaceLibrary.look("bad"));
		assertEquals(0f, FaceLibrary.look("wink").part(FaceExpression.WIDE));

		Faces.showStudioFaces("{\"dots\": {\"grids\": {\"2x1\": [\"#.\"]}}}", "");
		Faces.clearStudioFaces();
		// Clearing removes studio shapes as well as looks, and the pack's wink keeps its 0.3 tilt.
		assertNull(FaceLibrary.shape("dots"));
		assertEquals(0.3f, FaceLibrary.look("wink").part(FaceExpression.TILT), 1e-6f);
	}
}
