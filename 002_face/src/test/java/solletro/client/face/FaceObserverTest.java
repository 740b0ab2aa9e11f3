/*
 * Drives a running game tick by tick and checks which reaction FaceObserver's cues make win, and
 * how the eye frame responds to a hit and to the blink setting. Cues and frames are both read from
 * the player's pose at partial tick 0, through the same model.
 */
package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class FaceObserverTest {
	private static FaceCues cues(Game game) {
		PlayerModel<AbstractClientPlayer> model = game.model(game.player);
		return FaceObserver.cues(FaceStates.pose(game.player, model, 0f), game.player, model);
	}

	private static FaceReactions.Frame frame(Game game) {
		PlayerModel<AbstractClientPlayer> model = game.model(game.player);
		return FaceObserver.frame(FaceStates.pose(game.player, model, 0f), game.player, model);
	}

	/**
	 * Maps the winning priority back to the first reaction id in ALL with that priority. It gives
	 * "none" when no reaction has that priority, as with the neutral face when no cue applies.
	 */
	private static String winner(Game game) {
		int priority = FaceReactions.winner(cues(game), FaceSettings::reaction).priority();
		return FaceReactions.ALL.stream().filter(r -> r.priority() == priority).map(FaceReactions.Reaction::id)
			.findFirst().orElse("none");
	}

	@Test
	void theFaceReactsToTheWeatherANearbyMobAndAHit(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		SmallHost.register();
		game.tick();
		// Once the world has been scanned on the first tick, a clear day with nothing nearby wins
		// no reaction.
		assertEquals("none", winner(game));

		game.level.setRainLevel(1f);
		// The tick is needed because surroundings such as rain are only read when the world is
		// scanned on a new tick.
		game.tick();
		assertEquals("drizzle", winner(game));

		Creeper creeper = new Creeper(EntityType.CREEPER, game.level);
		creeper.setPos(3.5, 64.0, 0.5);
		game.level.addEntity(creeper);
		game.tick();
		// A creeper next to the player outranks the rain.
		assertEquals("spooked", winner(game));

		// A damage event naming the creeper as the source marks the player as hit, and that
		// outranks the creeper's presence.
		game.player.connection.handleDamageEvent(
			new ClientboundDamageEventPacket(game.player.getId(), creeper.getId(), Optional.empty()));
		game.tick();
		assertEquals("struck", winner(game));
		// One tick after the hit the startled eyes are wide open.
		assertEquals(1f, frame(game).wide());
	}

	@Test
	void theEyesBlinkNowAndThenUnlessBlinkingIsOff(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		SmallHost.register();
		// A blink comes about every 3.6 s (72 ticks) and holds the lids shut for over a tick.
		float most = 0f;
		// Eighty ticks cover more than one 72-tick blink interval, so at least one full blink must
		// fall inside the loop.
		for (int tick = 0; tick < 80; tick++) {
			game.tick();
			most = Math.max(most, frame(game).rightLid());
		}
		assertEquals(1f, most);

		FaceSettings.setBlinking(false);
		// The same span with blinking off must never lift the right lid at all.
		most = 0f;
		for (int tick = 0; tick < 80; tick++) {
			game.tick();
			most = Math.max(most, frame(game).rightLid());
		}
		assertEquals(0f, most);
	}
}
