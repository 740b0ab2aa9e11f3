package solletro.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solletro.client.animation.AnimationLibrary;
import solletro.client.animation.BetterCombatAnimations;
import solletro.client.animation.BetterCombatAttackPlayer;
import standin.Game;

/** Better Combat's attacks as the pack's better_combat rules (compat_combat) choose and play them. */
class BetterCombatAttacksTest {
	private static final ItemStack MACE = new ItemStack(Items.MACE);
	private static Game game;
	private static AnimationLibrary library;

	@BeforeAll
	static void start(@TempDir Path dir) {
		game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/compat_combat")));
		// The library is loaded from the game's resource manager, so the base and compat_combat
		// packs are read together.
		library = AnimationLibrary.load(game.minecraft.getResourceManager());
	}

	private static String clip(ItemStack stack, String animation, int comboStep, boolean left) {
		BetterCombatAnimations.Resolved attack = library.betterCombatAttack(stack, animation, comboStep, left);
		// A null result is kept as null: no rule applies and Better Combat keeps its own attack.
		return attack == null ? null : attack.clip().name();
	}

	@Test
	void rulesChooseTheAttackClip() {
		// defaults: attacks [strike, null, strike], animations {bettercombat:slash: slash}
		assertEquals("strike", clip(ItemStack.EMPTY, "bettercombat:punch", 1, false));
		// Combo steps count from 1, so step 2 is the null entry of [strike, null, strike].
		assertNull(clip(ItemStack.EMPTY, "bettercombat:punch", 2, false));
		// The animations map wins over the attack list: step 3 would be strike, but slash is
		// chosen.
		assertEquals("slash", clip(ItemStack.EMPTY, "bettercombat:slash", 3, false));
		assertEquals("slash_left", clip(ItemStack.EMPTY, "bettercombat:slash", 1, true));
		// the mace group has one attack; its third step falls through to the defaults
		assertEquals("smash", clip(MACE, "bettercombat:punch", 1, false));
		assertEquals("strike", clip(MACE, "bettercombat:punch", 3, false));
		// the trident's own rule is switched off: Better Combat keeps its attacks
		assertNull(clip(new ItemStack(Items.TRIDENT), "bettercombat:slash", 1, false));
	}

	@Test
	void theAttackFollowsBetterCombatsTiming() {
		// smash: right_arm x 0 -> -90 over 1 s, impact at 0.25 s; Better Combat: 20 ticks, impact at a quarter (tick 5)
		BetterCombatAttackPlayer attack = new BetterCombatAttackPlayer();
		// The attack starts at tick 100 and lasts 20 ticks, with its impact a quarter of the way
		// in (tick 105).
		attack.start(library.betterCombatAttack(MACE, "bettercombat:punch", 1, false), 100, 20, 0.25F);
		// 2.5 ticks is half of the 5-tick upswing, so it maps to half of the clip's 0.25 s impact
		// time: 0.125.
		assertEquals(0.125F, attack.sampleTime(102.5F), 1e-5F);
		assertEquals(0.25F, attack.sampleTime(105), 1e-5F);
		// 7.5 of the 15 ticks after impact gives 0.25 + 0.5 x 0.75 = 0.625.
		assertEquals(0.625F, attack.sampleTime(112.5F), 1e-5F);
		// Past the attack's end, the time stays at the clip's 1 s.
		assertEquals(1.0F, attack.sampleTime(130), 1e-5F);
		PlayerModel<?> model = game.model(game.player);
		attack.apply(model, null, 112.5F);
		// At 0.625 s the arm is 0.625 x -90 = -56.25 degrees.
		assertEquals(-56.25F, (float) Math.toDegrees(model.rightArm.xRot), 1e-3F);
		// an upswing of the whole length is no timing: nothing plays
		attack.start(library.betterCombatAttack(MACE, "bettercombat:punch", 1, false), 100, 20, 1.0F);
		assertFalse(attack.active());
	}
}
