package solletro.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solletro.mixin.client.PlayerCapeAccessor;
import standin.Game;

/**
 * Cape and elytra drawn from the animated torso, the whole body turned by the pack's root bone, and the elytra tilt.
 * body_torso's idle (lean) holds root z 10 and body x 20; its glide holds root and body at rest.
 */
class TorsoAttachmentsTest {
	private static final Item CHESTPLATE = Items.registerItem("iron_chestplate", new Item(new Item.Properties()));

	/**
	 * These fields are filled by the layers during the draw and read by the test after the ticks.
	 */
	private Matrix4f plain;
	private Matrix4f cape;
	private Matrix4f elytra;
	private float cloakY;
	private float cloakZ;

	private static float rad(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	/** The rotation part of a layer's pose (the model is drawn at 0.9375 scale). */
	private static Matrix3f rotation(Matrix4f pose) {
		// Dividing out the uniform 0.9375 scale leaves a pure rotation that can be compared with
		// one built from angles.
		return new Matrix3f(pose).scale(1.0F / 0.9375F);
	}

	private static void assertMatrix(Matrix4f expected, Matrix4f actual) {
		assertTrue(expected.equals(actual, 1.0E-4F), "expected\n" + expected + "but was\n" + actual);
	}

	private static void assertMatrix(Matrix3f expected, Matrix3f actual) {
		assertTrue(expected.equals(actual, 1.0E-4F), "expected\n" + expected + "but was\n" + actual);
	}

	/** Layers after the renderer's own, as another mod's would be: they keep the pose each is handed for {@code who}. */
	private void watch(PlayerRenderer renderer, AbstractClientPlayer who) {
		renderer.addLayer(new RenderLayer<>(renderer) {
			@Override
			public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
					float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
				// Copied because the stack entry is changed again after the layer returns.
				if (player == who) plain = new Matrix4f(pose.last().pose());
			}
		});
		renderer.addLayer(new CapeLayer(renderer) {
			@Override
			public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
					float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
				if (player != who) return;
				cape = new Matrix4f(pose.last().pose());
				// Read during the draw: the test checks below that the part has its rest values
				// again afterwards.
				ModelPart cloak = ((PlayerCapeAccessor) getParentModel()).solletro$cape();
				cloakY = cloak.y;
				cloakZ = cloak.z;
			}
		});
		renderer.addLayer(new ElytraLayer<>(renderer) {
			@Override
			public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
					float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
				if (player == who) elytra = new Matrix4f(pose.last().pose());
			}
		});
	}

	@Test
	void capeAndElytraFollowTheTorsoUnderTheRootAndFlightIsLevelled(@TempDir Path dir) throws IOException {
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "seen\n");
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"),
			Path.of("src/test/resources/packs/body_torso")));
		// Slim, so it has a model of its own (the local player's first-person hand resets the wide one).
		RemotePlayer other = new RemotePlayer(game.level);
		other.setSkin(new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null,
			null, null, PlayerSkin.Model.SLIM, true));
		other.setPos(0.5, 64.0, 3.5);
		other.setOnGround(true);
		game.level.addEntity(other);
		PlayerRenderer renderer = (PlayerRenderer) game.minecraft.getEntityRenderDispatcher().getRenderer(other);
		watch(renderer, other);
		PlayerModel<AbstractClientPlayer> model = game.model(other);
		// 5 ticks so the idle lean is in place before the poses are checked.
		game.play(5);

		// The root bone turns the whole body (root z 10): the model and every layer are drawn under it.
		assertEquals(10.0F, (float) Math.toDegrees(PlayerModelRoot.root(model).zRot), 0.01F);
		// The renderer's base orientation: half a turn about y, then x and y flipped.
		Matrix3f upright = new Matrix3f().rotateY(rad(180.0F)).scale(-1.0F, -1.0F, 1.0F);
		assertMatrix(new Matrix3f(upright).rotateZ(rad(10.0F)), rotation(plain));
		// Cape and elytra hang from the leaning torso (body x 20, pivot at the neck), not from the upright model.
		Matrix4f torso = new Matrix4f(plain).rotateX(rad(20.0F));
		// Cape and elytra share one matrix: the torso's pose, not the layer pose the plain layer
		// gets.
		assertMatrix(torso, cape);
		assertMatrix(torso, elytra);

		// Crouching lifts the cape up and in for the draw (less over a chestplate); the part keeps its pose after.
		ModelPart cloak = ((PlayerCapeAccessor) model).solletro$cape();
		float restY = cloak.y, restZ = cloak.z;
		other.setShiftKeyDown(true);
		game.play(3);
		// Model y grows downward, so rest minus drawn is positive when the cape is lifted.
		float liftBare = restY - cloakY;
		assertTrue(liftBare > 0.0F && restZ - cloakZ > 0.0F, "lift " + liftBare + ", in " + (restZ - cloakZ));
		other.setItemSlot(EquipmentSlot.CHEST, new ItemStack(CHESTPLATE));
		game.play(1);
		float liftCovered = restY - cloakY;
		assertTrue(liftCovered > 0.0F && liftCovered < liftBare, "lift " + liftCovered + " < " + liftBare);
		// Exact equality: after the draw the part gets back exactly its rest values.
		assertEquals(restY, cloak.y);
		assertEquals(restZ, cloak.z);
		other.setShiftKeyDown(false);
		// Back to standing and bare before gliding, so the glide check sees neither.
		other.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);

		// Gliding 20 degrees nose down with the pack's elytra clips: the host tilts the body -90 - 20 about X once
		// flight has blended in (10 ticks); the mod takes back the quarter turn, its clips pose the flight.
		other.setXRot(20.0F);
		// The old pitch is set too, so the pitch is 20 at any partial tick.
		other.xRotO = 20.0F;
		other.startFallFlying();
		// 15 ticks is past the 10-tick blend into flight.
		game.play(15);
		assertEquals(0.0F, (float) Math.toDegrees(PlayerModelRoot.root(model).zRot), 0.01F);
		// -90 - 20 less the quarter turn leaves -20 about x; the glide clip holds the root at
		// rest, so its z turn is gone.
		assertMatrix(new Matrix3f().rotateY(rad(180.0F)).rotateX(rad(-20.0F)).scale(-1.0F, -1.0F, 1.0F),
			rotation(plain));
	}
}
