package start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import solletro.client.camera.ShoulderCameraController;
import solletro.client.face.FaceObserver;
import solletro.client.face.FaceReactions;
import solletro.client.face.FaceRig;
import solletro.client.face.FaceSkins;
import solletro.client.face.FaceStates;
import solletro.client.render.PlayerModelRoot;
import standin.Game;

/**
 * The README's start (arguments: a skin file, then resource pack folders): loads both mods in the stand-in host with the given resource packs, puts a downloaded skin on
 * the local player, walks it forward in third person, turns the shoulder camera on with V, and prints what the mods
 * produced: the player model's leg and arm rotations, the camera's place, and the face read off the skin.
 */
public final class Start {
	private static final ResourceLocation SKIN = ResourceLocation.withDefaultNamespace("skins/start");

	private Start() {
	}

	public static void main(String[] args) throws IOException {
		Path skin = Path.of(args[0]);
		List<Path> packs = new ArrayList<>();
		for (int i = 1; i < args.length; i++) packs.add(Path.of(args[i]));
		Path gameDir = Files.createTempDirectory("punchy-start");
		Game game = Game.start(gameDir, packs);
		System.out.println("Game directory: " + gameDir);
		System.out.println("Mods: " + game.loader.mods.keySet() + "; PlayerModel is a PlayerModelRoot: "
			+ (game.model(game.player) instanceof PlayerModelRoot));

		wearSkin(game, skin);
		game.press(GLFW.GLFW_KEY_F5);
		game.play(2);
		game.keyDown(GLFW.GLFW_KEY_W);
		for (int tick = 1; tick <= 12; tick++) {
			game.tick();
			game.frame(0.5F);
			if (tick % 4 == 0) System.out.println("Walking, tick " + tick + ": " + bones(game.model(game.player)));
		}
		game.keyUp(GLFW.GLFW_KEY_W);
		System.out.println("Vertices drawn by render type: " + game.minecraft.renderBuffers().bufferSource().drawn());

		game.press(GLFW.GLFW_KEY_V);
		for (int tick = 0; tick < 40; tick++) {
			// The shoulder camera eases in over real time, so the frames come at the game's pace.
			game.tick();
			game.frame(1.0F);
			sleep(50L);
		}
		Vec3 camera = game.minecraft.gameRenderer.getMainCamera().getPosition();
		Vec3 eyes = game.player.getEyePosition(1.0F);
		System.out.println("Shoulder camera after V: active " + ShoulderCameraController.isActive() + ", at "
			+ vector(camera) + ", " + vector(camera.subtract(eyes)) + " from the eyes");

		FaceRig face = FaceSkins.found(SKIN, false);
		System.out.println("Face: eyes found " + (face == null ? "none" : face.eyes().stream()
			.map(eye -> "(" + eye.col() + "," + eye.row() + ")").toList()));
		PlayerModel<AbstractClientPlayer> model = game.model(game.player);
		FaceReactions.Frame frame = FaceObserver.frame(FaceStates.pose(game.player, model, 1.0F), game.player, model);
		System.out.println("Face now: lids " + number(frame.rightLid()) + "/" + number(frame.leftLid()) + ", smile "
			+ number(frame.smile()) + ", pupils " + number(frame.pupilX()) + "," + number(frame.pupilY())
			+ ", eye shape " + frame.rightForm());
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** Registers the skin file as a downloaded skin, as the game does once a skin download ends. */
	private static void wearSkin(Game game, Path file) throws IOException {
		HttpTexture texture = new HttpTexture(file.toFile(), "https://textures.invalid/start", SKIN, false, null);
		texture.load();
		game.minecraft.getTextureManager().register(SKIN, texture);
		game.player.setSkin(new PlayerSkin(SKIN, null, null, null, PlayerSkin.Model.WIDE, false));
	}

	private static String bones(PlayerModel<?> model) {
		return "right leg " + degrees(model.rightLeg) + ", left leg " + degrees(model.leftLeg) + ", right arm "
			+ degrees(model.rightArm) + ", left arm " + degrees(model.leftArm);
	}

	private static String degrees(ModelPart part) {
		return number((float) Math.toDegrees(part.xRot)) + "°";
	}

	private static String vector(Vec3 v) {
		return "(" + number((float) v.x) + ", " + number((float) v.y) + ", " + number((float) v.z) + ")";
	}

	private static String number(float value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
