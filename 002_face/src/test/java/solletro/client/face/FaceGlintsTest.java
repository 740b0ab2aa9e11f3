package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class FaceGlintsTest {
	@Test
	void theSkinIsWornWithoutItsGlintAndGlowingEyesDrawAsSetInFaceJson(@TempDir Path dir) throws IOException {
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		// Written before the game starts, so the settings are read at startup: glowing whites and
		// pupils, and bloom on.
		Files.writeString(dir.resolve("config/punchy_moves/face.json"),
			"{\"glow\": {\"whites\": true, \"pupils\": true}, \"glow_effects\": {\"bloom\": true}}");
		Game game = Game.start(dir, List.of());
		SmallHost.register();
		// Default eyes placed by markers, and a white glint on the hat layer over the right pupil (2, 4).
		int[] argb = Skins.face(true);
		// The markers sit in the skin's top-left corner at row * 64 + col, mirroring the face
		// cells.
		argb[4 * 64 + 1] = argb[4 * 64 + 6] = FaceMarker.WHITE;
		argb[4 * 64 + 2] = argb[4 * 64 + 5] = FaceMarker.PUPIL;
		Skins.cell(argb, 40, 2, 4, 0xFFFFFFFF);
		ResourceLocation skin = Skins.wear(game.player, dir, "glint", argb, false);

		// Third person, so the player's own head is drawn.
		game.press(GLFW.GLFW_KEY_F5);
		game.tick();
		game.frame(0f);
		ResourceLocation worn = ((PlayerRenderer) game.minecraft.getEntityRenderDispatcher().getRenderer(game.player))
			.getTextureLocation(game.player);
		// The renderer wears a copy texture, not the registered skin.
		assertNotEquals(skin, worn);
		// The copy is the skin with the glint's hat pixel cleared.
		int[] copy = ((DynamicTexture) game.minecraft.getTextureManager().getTexture(worn)).getPixels().makePixelArray();
		// The same hat cell (2, 4) at index 12 * 64 + 42 = 810 is made transparent in the expected
		// pixels.
		argb[(8 + 4) * 64 + 40 + 2] = 0;
		assertArrayEquals(argb, copy);
		Map<String, Integer> drawn = game.minecraft.renderBuffers().bufferSource().drawn();
		assertTrue(drawn.containsKey("entity_translucent[" + worn + "]"), drawn.toString());
		// Glowing whites and pupils: each eye's white and pupil texel again in the emissive pass; and the bloom.
		assertEquals(16, drawn.get("entity_translucent_emissive[" + skin + "]"), drawn.toString());
		assertTrue(drawn.getOrDefault("punchy_face_fx", 0) > 0, drawn.toString());
	}
}
