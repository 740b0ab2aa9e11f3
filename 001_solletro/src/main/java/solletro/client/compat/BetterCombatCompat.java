/*
 * Reads Better Combat attack state through reflection, so the client runs whether or not that mod
 * and a player animation library are installed. Two independent lookups run once: ACCESS reaches
 * the attack animation layer, and Metadata.ACCESS reaches the combo details; each is null when its
 * classes or methods are missing. isAttacking asks the layer whether the attack animation is
 * active. attackContext picks the animated hand's item, combo step and arm side. Each path sets
 * its own failure flag on its first reflective error and logs. After that it gives the same
 * defaults it gives when the API is absent.
 */
package solletro.client.compat;

import java.lang.reflect.Method;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

public final class BetterCombatCompat {
	private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("bettercombat", "attack");
	/**
	 * Resolved once during class initialisation. findAccess returns null instead of throwing, so a
	 * missing animation library leaves the bridge off for the session.
	 */
	private static final BetterCombatLayerAccess ACCESS = findAccess();
	/**
	 * Set on the first failure in isAttacking and never cleared. From then on isAvailable also
	 * returns false and no further query is attempted.
	 */
	private static boolean failed;
	/**
	 * Kept apart from failed: a combo metadata error disables only the live lookup in
	 * attackContext, not the attack-layer query.
	 */
	private static boolean metadataFailed;

	private BetterCombatCompat() {
	}

	/** True once the optional player animation API was found and has not failed since. */
	public static boolean isAvailable() {
		return ACCESS != null && !failed;
	}

	/** Queries Better Combat's own attack layer on the given player. */
	public static boolean isAttacking(Object player) {
		if (player == null || ACCESS == null || failed) {
			return false;
		}
		try {
			return ACCESS.attacking(player, ATTACK);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			failed = true;
			LoggerFactory.getLogger("punchy_moves")
					.warn("Could not query Better Combat's attack layer; disabling its optional bridge", exception);
			return false;
		}
	}

	private static BetterCombatLayerAccess findAccess() {
		try {
			// The identifier class is passed so that the newer library's named-layer method can be
			// matched by its parameter type.
			return BetterCombatLayerAccess.find(Class::forName, ATTACK.getClass());
		} catch (ReflectiveOperationException | LinkageError exception) {
			LoggerFactory.getLogger("punchy_moves").warn("Unsupported optional player animation API", exception);
			return null;
		}
	}

	/**
	 * Returns the live attack context only for the animation currently owned by the local
	 * player; remote and stale-state queries degrade to the first hit.
	 */
	public static AttackContext attackContext(AbstractClientPlayer player, String nativeAnimation, Object animatedHand,
			boolean local) {
		// The hand is matched by enum constant name, so an enum from either animation library
		// works. Anything else, including null, counts as the main hand.
		boolean off = animatedHand instanceof Enum<?> value && value.name().equals("OFF_HAND");
		HumanoidArm arm = off ? player.getMainArm().getOpposite() : player.getMainArm();
		boolean left = arm == HumanoidArm.LEFT;
		ItemStack fallbackStack = off ? player.getOffhandItem() : player.getMainHandItem();
		// Remote players, a missing combo API or an earlier failure all get combo step 0 with the
		// animated hand's item.
		if (!local || Metadata.ACCESS == null || metadataFailed) {
			return new AttackContext(fallbackStack, 0, left);
		}
		int combatStep = 0;
		try {
			AttackAccess api = Metadata.ACCESS;
			Object combatHand = api.current().invoke(player);
			// Better Combat's current attack must be on the same hand that is animating; otherwise
			// its combo data describes a different swing.
			if (combatHand == null || !Boolean.valueOf(off).equals(api.offhand().invoke(combatHand))) {
				return new AttackContext(fallbackStack, 0, left);
			}
			Object attack = api.attack().invoke(combatHand);
			// The attack's animation id must equal the animation being played, so a finished or
			// replaced attack falls back to step 0.
			if (!nativeAnimation.equals(api.animation().invoke(attack))) {
				return new AttackContext(fallbackStack, 0, left);
			}
			Object combo = api.combo().invoke(combatHand);
			combatStep = ((Number) api.step().invoke(combo)).intValue();
			ItemStack stack = (ItemStack) api.stack().invoke(combatHand);
			return new AttackContext(stack, combatStep, left);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			metadataFailed = true;
			LoggerFactory.getLogger("punchy_moves")
					.warn("Could not read Better Combat combo metadata; animation-ID bindings remain available",
							exception);
			// combatStep is still 0 unless the failure came after the step was read, as in the
			// stack read or cast. In that case the read step is kept with the fallback stack.
			return new AttackContext(fallbackStack, combatStep, left);
		}
	}

	public record AttackContext(ItemStack stack, int comboStep, boolean left) {
	}

	private record AttackAccess(Method current, Method combo, Method step, Method stack, Method offhand,
			Method attack, Method animation) {
	}

	private static final class Metadata {
		/**
		 * Nested so these lookups run only when attackContext first evaluates Metadata.ACCESS,
		 * which short-circuiting limits to local players.
		 */
		private static final AttackAccess ACCESS = find();

		private static AttackAccess find() {
			try {
				Class<?> player = Class.forName("net.bettercombat.api.EntityPlayer_BetterCombat");
				Class<?> hand = Class.forName("net.bettercombat.api.AttackHand");
				Class<?> combo = Class.forName("net.bettercombat.api.ComboState");
				Class<?> attack = Class.forName("net.bettercombat.api.WeaponAttributes$Attack");
				return new AttackAccess(
						player.getMethod("getCurrentAttack"),
						hand.getMethod("combo"),
						combo.getMethod("current"),
						hand.getMethod("itemStack"),
						hand.getMethod("isOffHand"),
						hand.getMethod("attack"),
						attack.getMethod("animation"));
			} catch (ReflectiveOperationException | LinkageError exception) {
				LoggerFactory.getLogger("punchy_moves").warn("Unsupported Better Combat combo API", exception);
				return null;
			}
		}
	}
}
