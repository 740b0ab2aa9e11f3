package solletro.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.ShaderInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import solletro.client.render.PanelRenderTypes;
import standin.Game;

class SolleTroNeoForgeTest {
	@Test
	void theModBusLoadsTheMovesPackAndTheDitherShader(@TempDir Path dir) {
		// The pack is read from the test resources folder.
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/neoforge")));
		// Exactly one shader is expected, the pack's dither shader.
		assertEquals(List.of("punchy_moves:entity_dither"), game.loader.shaders.stream().map(ShaderInstance::getName).toList());
		assertTrue(PanelRenderTypes.ready());

		// The reload made a key for the pack's emote (installed on the next client tick).
		game.tick();
		KeyMapping nod = Arrays.stream(game.minecraft.options.keyMappings)
			.filter(mapping -> mapping.getName().equals("key.punchy_moves.emote.nod")).findFirst().orElseThrow();
		// Bound to N with no modifiers.
		assertTrue(nod.matches(GLFW.GLFW_KEY_N, 0));

		// The pack's clip counts: no missing-pack warning on the first action in third person.
		game.press(GLFW.GLFW_KEY_F5);
		game.tick();
		game.keyDown(GLFW.GLFW_KEY_W);
		game.tick();
		// No screen opened means no missing-pack warning was shown.
		assertNull(game.minecraft.screen);
	}
}
