package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Game;

class FaceLayerTest {
	@Test
	void theFaceIsDrawnOnEveryPlayersHeadWithItsOwnSkin(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		SmallHost.register();
		// The local player wears a downloaded wide skin; the other one a slim skin made in memory.
		ResourceLocation own = Skins.wear(game.player, dir, "own", Skins.face(true), false);
		RemotePlayer other = new RemotePlayer(game.level);
		other.setPos(0.5, 64.0, 3.5);
		game.level.addEntity(other);
		int[] argb = Skins.face(true);
		NativeImage image = new NativeImage(64, 64, false);
		// NativeImage takes ABGR, so each ARGB pixel is converted. i % 64 is x and i / 64 is y.
		for (int i = 0; i < argb.length; i++) image.setPixelRGBA(i % 64, i / 64, NativePixels.abgr(argb[i]));
		ResourceLocation slim = ResourceLocation.withDefaultNamespace("skins/other");
		game.minecraft.getTextureManager().register(slim, new DynamicTexture(image));
		// The slim model with an in-memory texture covers the second kind of skin next to the
		// downloaded wide one.
		other.setSkin(new PlayerSkin(slim, null, null, null, PlayerSkin.Model.SLIM, false));

		// Third person, so the local player's head is drawn too.
		game.press(GLFW.GLFW_KEY_F5);
		game.tick();
		// Each head turned 30 degrees from its body, one each way: the gaze moves one pupil per face (the other one
		// already sits in its eye's inner corner), so each face draws that eye's white and its pupil texel.
		turn(game.player, 0f, 30f);
		// The head is at 150 over a body at 180, that is 30 degrees the other way from the local
		// player's turn.
		turn(other, 180f, 150f);
		game.frame(0f);
		Map<String, Integer> drawn = game.minecraft.renderBuffers().bufferSource().drawn();
		// One white and one pupil texel per face, at 4 each, gives 8.
		assertEquals(8, drawn.get("entity_cutout_no_cull[" + own + "]"), drawn.toString());
		assertEquals(8, drawn.get("entity_cutout_no_cull[" + slim + "]"), drawn.toString());
	}

	private static void turn(AbstractClientPlayer player, float body, float head) {
		// Setting the previous rotations too makes the interpolated angle the same at any partial
		// tick.
		player.yBodyRot = player.yBodyRotO = body;
		player.yHeadRot = player.yHeadRotO = head;
	}
}
