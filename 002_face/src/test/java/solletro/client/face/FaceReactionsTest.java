package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModLoader;

class FaceReactionsTest {
	/** A hostile mob on the right, and a hit two ticks ago. */
	private static FaceCues scaredAndHit() {
		FaceCues cues = new FaceCues();
		// A side of 1 means the right.
		cues.hostileNear = true;
		cues.hostileSide = 1;
		cues.hurtTicks = 2f;
		return cues;
	}

	private static int priority(String id) {
		return FaceReactions.get(id).priority();
	}

	@Test
	void theHigherPriorityReactionWinsWhenBothApply() {
		// Every reaction is enabled.
		FaceReactions.Winner winner = FaceReactions.winner(scaredAndHit(), id -> true);
		assertEquals(priority("struck"), winner.priority());
		assertArrayEquals(FaceExpression.STARTLE.parts(), winner.look().parts());
		// With the hit's reaction turned off, the lower one shows.
		winner = FaceReactions.winner(scaredAndHit(), id -> !id.equals("struck"));
		assertEquals(priority("spooked"), winner.priority());
		// The nervous look is turned toward side 1, where the mob is.
		assertArrayEquals(FaceExpression.NERVOUS.toward(1).parts(), winner.look().parts());
		// When nothing applies, the neutral face shows.
		winner = FaceReactions.winner(new FaceCues(), id -> true);
		assertEquals(0, winner.priority());
		assertArrayEquals(FaceExpression.NEUTRAL.parts(), winner.look().parts());
	}

	@Test
	void aPacksTriggersChangePriorityAndLookAndThePlayersLookComesFirst(@TempDir Path dir) {
		ModLoader loader = ModLoader.start(dir, List.of(Path.of("src/test/resources/packs/triggers")));
		// The pack raises "spooked" over "struck" and shows its sly look.
		FaceReactions.Winner winner = FaceReactions.winner(scaredAndHit(), id -> true);
		// The pack's priority of 1200 puts "spooked" above "struck".
		assertEquals(1200, winner.priority());
		assertArrayEquals(FaceExpression.SLY.parts(), winner.look().parts());
		// The player's chosen look for a trigger comes before the pack's. Null removes the choice.
		FaceSettings.setTriggerLook("spooked", "happy");
		assertArrayEquals(FaceExpression.HAPPY.parts(), FaceReactions.winner(scaredAndHit(), id -> true).look().parts());
		FaceSettings.setTriggerLook("spooked", null);

		// Without the pack, the mod's own order is back.
		loader.reload(List.of());
		assertEquals(priority("struck"), FaceReactions.winner(scaredAndHit(), id -> true).priority());
	}
}
