/*
 * Draws a held fishing rod in two pieces, a still piece and a hanging piece that swings around the
 * rig pivot, driven by per-thread state that the render calls set up in order: beginAvatar, then
 * beginHeld, then submitHeldLayer, then endHeld and endAvatar. The avatar state holds the inverted
 * root matrix and the world origin, which let turn place the rig pivot in the world and step a
 * line simulation. The held state ties the rod to its player, its arm and that avatar. Swing state
 * is kept per player and per arm in a shared map and carries the last computed turn between
 * frames.
 */
package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import solletro.client.PlayerPoseState;
import solletro.client.compat.TweakerooCompat;

/** Renders held fishing rods with a swinging hanging line part. */
public final class FishingRodLines {
	private static final ThreadLocal<Avatar> AVATAR = new ThreadLocal<>();
	private static final ThreadLocal<Held> HELD = new ThreadLocal<>();
	private static final Map<AbstractClientPlayer, Swing[]> SWINGS =
		TweakerooCompat.playerStates();
	private FishingRodLines() { }

	/**
	 * Only the calling thread's avatar and held state are removed, but the swing map is emptied
	 * for every player.
	 */
	public static void clear() {
		AVATAR.remove();
		HELD.remove();
		SWINGS.clear();
	}

	private record Avatar(PlayerPoseState state, Matrix4f fromRoot, Vec3 origin) {}
	private record Held(
		AbstractClientPlayer player, HumanoidArm arm, Item item, Avatar avatar,
		boolean doll
	) {}

	private static final class Swing {
		private final FishingLinePhysics.Swing physics = new FishingLinePhysics.Swing();
		private final Quaternionf turn = new Quaternionf();
	}

	public static void beginAvatar(
		PlayerPoseState state, Matrix4fc root, Vec3 renderOffset
	) {
		Matrix4f fromRoot = new Matrix4f(root);
		// The negated comparison also rejects a NaN determinant; a root that cannot be inverted
		// leaves no avatar, so turn falls back to the stored rotation.
		if (!(Math.abs(fromRoot.determinant()) > 1.0E-12f)) {
			AVATAR.remove();
			return;
		}
		fromRoot.invert();
		// The origin is the pose state's position plus the render offset, and it is added to the
		// root-relative pivot to give a world position.
		AVATAR.set(new Avatar(state, fromRoot, new Vec3(
			state.x + renderOffset.x, state.y + renderOffset.y,
			state.z + renderOffset.z
		)));
	}

	public static void endAvatar() {
		AVATAR.remove();
	}

	public static void beginHeld(
		PlayerPoseState state, AbstractClientPlayer player, HumanoidArm arm, ItemStack stack
	) {
		if (stack.getItem() instanceof FishingRodItem) {
			Avatar avatar = AVATAR.get();
			// The avatar is attached only when it was begun for this same state object, so an
			// avatar left over from another render is never used for this rod.
			HELD.set(new Held(
				player, arm, stack.getItem(),
				avatar != null && avatar.state() == state ? avatar : null,
				AvatarRenderStateTracker.isGuiDoll(state)
			));
		} else {
			HELD.remove();
		}
	}

	public static void endHeld() {
		HELD.remove();
	}

	@FunctionalInterface
	public interface Submit {
		void submit(List<BakedQuad> quads);
	}

	/** Returns true when this layer is a fishing rod and has submitted its parts. */
	public static boolean submitHeldLayer(PoseStack poseStack, List<BakedQuad> quads, Submit submit) {
		Held held = HELD.get();
		// A null match, from no held rod or from quads that fit no rig, returns false so the
		// caller draws the layer its usual way.
		RodRigs.Match match = held == null ? null : RodRigs.match(held.item(), quads);
		if (match == null) return false;
		// The still piece is submitted before the casting check, so it is drawn in both cases;
		// while casting, the hanging piece is not drawn at all.
		submit.submit(match.still());
		if (casting(held.player(), held.arm())) return true;
		// While not casting, the hanging part swings around the rig pivot.
		Quaternionf turn = turn(held, match.rig(), poseStack.last().pose());
		Vector3fc pivot = match.rig().pivot();
		poseStack.pushPose();
		try {
			poseStack.rotateAround(turn, pivot.x(), pivot.y(), pivot.z());
			submit.submit(match.hanging());
		} finally {
			poseStack.popPose();
		}
		return true;
	}

	/**
	 * The casting arm is the main arm when the main-hand item is a rod and the other arm
	 * otherwise; for example, a right-handed player whose rod is only in the off hand casts with
	 * the left arm.
	 */
	private static boolean casting(AbstractClientPlayer player, HumanoidArm arm) {
		return player.fishing != null && (player.getMainHandItem().getItem() instanceof FishingRodItem
			? player.getMainArm() : player.getMainArm().getOpposite()) == arm;
	}

	private static Quaternionf turn(
		Held held, RodRig rig, Matrix4fc model
	) {
		Swing swing = swing(held.player(), held.arm());
		// GUI dolls and renders without an avatar reuse the last turn without stepping the
		// physics; a copy is returned so the caller cannot change the stored one.
		if (held.doll() || held.avatar() == null) return new Quaternionf(swing.turn);
		// fromRoot times the current model matrix maps rig coordinates into root-relative space,
		// where the pivot and the line's rest direction are measured.
		Matrix4f toWorld = new Matrix4f(held.avatar().fromRoot()).mul(model);
		Vector3f pivot = toWorld.transformPosition(rig.pivot(), new Vector3f());
		Vector3f rest = toWorld.transformPosition(rig.end(), new Vector3f()).sub(pivot);
		float length = rest.length();
		// A zero or NaN line length gives no direction to rotate from, so the stored turn is kept.
		if (!(length > 0.00001f)) return new Quaternionf(swing.turn);
		rest.div(length);
		Vec3 origin = held.avatar().origin();
		Vector3d hang = swing.physics.update(new Vector3d(
			origin.x + pivot.x, origin.y + pivot.y, origin.z + pivot.z
		), length, clock(held.player()), new Vector3d());
		// inWorld turns the rod's rest direction onto the hanging direction the physics returned.
		Quaternionf inWorld = new Quaternionf().rotationTo(
			rest.x, rest.y, rest.z, (float) hang.x, (float) hang.y, (float) hang.z
		);
		Quaternionf frame = toWorld.getNormalizedRotation(new Quaternionf());
		// Conjugating by the frame rotation expresses the world-space turn in the model's local
		// axes, which is what rotateAround on the pose stack expects; it is stored for later
		// fallback frames.
		swing.turn.set(frame).conjugate().mul(inWorld).mul(frame);
		return new Quaternionf(swing.turn);
	}

	private static Swing swing(AbstractClientPlayer player, HumanoidArm arm) {
		// Each player gets two swings, indexed by HumanoidArm ordinal, so a rod in each hand
		// swings on its own.
		Swing[] swings = SWINGS.computeIfAbsent(player, ignored -> new Swing[] {
			new Swing(),
			new Swing()
		});
		return swings[arm.ordinal()];
	}

	/**
	 * Time in seconds from ticks plus the partial tick; for example, tick 40 with partial 0.5
	 * gives 40.5 / 20 = 2.025.
	 */
	private static double clock(Entity entity) {
		return (entity.tickCount
			+ Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true)) / 20.0;
	}

}
