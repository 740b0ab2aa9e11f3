// Stand-in for the game around the mods (the host's part of a session): starts the client with the mods through
// ModLoader, joins a flat world with a local player, and drives it as the game loop and a player would: key presses,
// mouse buttons and moves, client ticks and rendered frames.
package standin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.lwjgl.glfw.GLFW;

public final class Game {
	/** The solid block the flat world is made of. */
	public static final Block STONE = Blocks.register("stone", new Block(BlockBehaviour.Properties.of()));
	private static final long WINDOW = 1L;
	public final ModLoader loader;
	public final Minecraft minecraft;
	public final ClientLevel level;
	public final LocalPlayer player;

	private Game(ModLoader loader) {
		this.loader = loader;
		this.minecraft = loader.minecraft;
		this.level = new ClientLevel();
		for (int x = -16; x < 16; x++)
			for (int z = -16; z < 16; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), STONE.defaultBlockState());
		this.player = new LocalPlayer(minecraft, level, new ClientPacketListener(minecraft));
		player.setPos(0.5, 64.0, 0.5);
		player.setOnGround(true);
		player.setOldPosAndRot();
		minecraft.joinWorld(level, player);
	}

	/** Starts the mods in the game directory with the given resource packs, then joins the flat world. */
	public static Game start(Path gameDir, List<Path> packs) {
		return new Game(ModLoader.start(gameDir, packs));
	}

	/** Leaves the world, as disconnecting from it does. */
	public void logout() {
		minecraft.disconnect();
	}

	public void tick() {
		minecraft.tick();
	}

	public void ticks(int count) {
		for (int i = 0; i < count; i++) minecraft.tick();
	}

	/** One rendered frame at the given partial tick. */
	public void frame(float partialTick) {
		minecraft.render(partialTick);
	}

	/** Ticks and renders one frame after each tick. */
	public void play(int ticks) {
		for (int i = 0; i < ticks; i++) {
			tick();
			frame(1.0F);
		}
	}

	public void keyDown(int key) {
		minecraft.keyboardHandler.keyPress(WINDOW, key, 0, GLFW.GLFW_PRESS, 0);
	}

	public void keyUp(int key) {
		minecraft.keyboardHandler.keyPress(WINDOW, key, 0, GLFW.GLFW_RELEASE, 0);
	}

	/** Presses and releases a key. */
	public void press(int key) {
		keyDown(key);
		keyUp(key);
	}

	public void typeText(String text) {
		text.codePoints().forEach(c -> minecraft.keyboardHandler.charTyped(WINDOW, c, 0));
	}

	/** Moves the cursor to (x, y) in GUI units. */
	public void mouseTo(double x, double y) {
		double scale = minecraft.getWindow().getGuiScale();
		minecraft.mouseHandler.onMove(WINDOW, x * scale, y * scale);
	}

	public void mouseButton(int button, boolean down) {
		minecraft.mouseHandler.onPress(WINDOW, button, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
	}

	/** Clicks the left button at (x, y) in GUI units. */
	public void click(double x, double y) {
		mouseTo(x, y);
		mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
		mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
	}

	/** The model the player is rendered with (posed by the last frame). */
	public PlayerModel<AbstractClientPlayer> model(AbstractClientPlayer player) {
		return ((PlayerRenderer) minecraft.getEntityRenderDispatcher().getRenderer(player)).getModel();
	}
}
