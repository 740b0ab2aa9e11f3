/*
 * Gives access to a root part for humanoid models. root for a player model casts it to this
 * interface, so every PlayerModel passed in must implement solletro$root, or the cast throws.
 * Other humanoid models get an empty part that is created on first use and kept in a synchronized
 * weak map. allParts, reset, syncSkin and push build on that root.
 */
package solletro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/** Access to the player model's root part. */
public interface PlayerModelRoot {
	// Humanoid models that are not player models get a synthetic root part.
	Map<HumanoidModel<?>, ModelPart> EXTRA_ROOTS =
		Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Implemented by player model instances, which hand back their own root part.
	 */
	ModelPart solletro$root();

	static ModelPart root(PlayerModel<?> model) {
		return ((PlayerModelRoot) model).solletro$root();
	}

	static ModelPart root(HumanoidModel<?> model) {
		return model instanceof PlayerModel<?> player
			? root(player)
			: EXTRA_ROOTS.computeIfAbsent(
				model, ignored -> new ModelPart(List.of(), Map.of())
			);
	}

	static List<ModelPart> allParts(HumanoidModel<?> model) {
		// The ordered set puts the root first and drops parts that are listed twice; copyOf
		// returns an unmodifiable list.
		LinkedHashSet<ModelPart> result = new LinkedHashSet<>();
		result.add(root(model));
		List<ModelPart> parts = model instanceof PlayerModel<?> player ? parts(player) : List.of(
			model.head, model.hat, model.body, model.leftArm, model.rightArm,
			model.leftLeg, model.rightLeg
		);
		for (ModelPart part : parts) part.getAllParts().forEach(result::add);
		return List.copyOf(result);
	}

	static List<ModelPart> parts(PlayerModel<?> model) {
		return List.of(
			model.head, model.hat, model.body, model.jacket, model.leftArm,
			model.leftSleeve, model.rightArm, model.rightSleeve, model.leftLeg,
			model.leftPants, model.rightLeg, model.rightPants
		);
	}

	static void reset(PlayerModel<?> model) {
		// Reset every part's whole subtree, not only the top-level parts.
		root(model).resetPose();
		for (ModelPart part : parts(model)) {
			part.getAllParts().forEach(ModelPart::resetPose);
		}
	}

	/**
	 * Each overlay layer takes its base part's pose, so this is called after the base parts are
	 * posed.
	 */
	static void syncSkin(PlayerModel<?> model) {
		model.hat.copyFrom(model.head);
		model.jacket.copyFrom(model.body);
		model.leftSleeve.copyFrom(model.leftArm);
		model.rightSleeve.copyFrom(model.rightArm);
		model.leftPants.copyFrom(model.leftLeg);
		model.rightPants.copyFrom(model.rightLeg);
	}

	/**
	 * The pushed pose is left on the stack, and the caller must pop it.
	 */
	static void push(PlayerModel<?> model, PoseStack stack) {
		stack.pushPose();
		root(model).translateAndRotate(stack);
	}
}
