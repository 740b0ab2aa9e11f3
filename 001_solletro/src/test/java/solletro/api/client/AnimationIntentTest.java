package solletro.api.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import solletro.client.PlayerAnimationEngine;
import standin.Game;

/** Another mod says what a player's motion is for; the engine asks it for every rendered player. */
class AnimationIntentTest {
	@Test
	void aSpecialActionTakesThePacksCoveredFlightPose(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("config/punchy_moves"));
		// The marker keeps the welcome guide closed so it does not open over the test and take the
		// input.
		Files.writeString(dir.resolve("config/punchy_moves/tutorial_seen_v1"), "");
		// api_intent binds creative_fly: creative flight is covered by the pack's base pose.
		Game game = Game.start(dir, List.of(Path.of("src/test/resources/packs/base"), Path.of("src/test/resources/packs/api_intent")));
		// F5 changes the camera to third person, so the local player is rendered and the engine
		// asks about it.
		game.press(GLFW.GLFW_KEY_F5);
		game.player.getAbilities().mayfly = true;
		game.player.getAbilities().flying = true;
		// A few ticks let the flight state reach the engine before the first check.
		game.play(3);
		assertTrue(PlayerAnimationEngine.prefersBaseMovement(game.player));

		// A reader that fails and one that claims only the base movement change nothing.
		AnimationIntent.register(player -> {
			// An Error rather than an Exception, as a reader tied to an absent class would throw.
			// The engine has to get past it.
			throw new NoClassDefFoundError("absent/Animator");
		});
		AnimationIntent.register(player -> AnimationIntent.Kind.BASE_MOVEMENT);
		game.play(1);
		assertTrue(PlayerAnimationEngine.prefersBaseMovement(game.player));

		// This reader answers only for the local player. Closing the returned handle unregisters
		// it, and the last check depends on that.
		AutoCloseable special = AnimationIntent.register(
			player -> player == game.player ? AnimationIntent.Kind.SPECIAL_ACTION : AnimationIntent.Kind.UNSPECIFIED);
		game.play(1);
		assertFalse(PlayerAnimationEngine.prefersBaseMovement(game.player));
		special.close();
		game.play(1);
		assertTrue(PlayerAnimationEngine.prefersBaseMovement(game.player));
	}
}
