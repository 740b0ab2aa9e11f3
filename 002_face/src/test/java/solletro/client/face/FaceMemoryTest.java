/*
 * Traces FaceMemory's look holding and part easing through worked tick ages.
 */
package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class FaceMemoryTest {
	@Test
	void holdsAWinningLookForFourTicksUnlessAHigherOneComes() {
		FaceMemory memory = new FaceMemory();
		FaceReactions.Winner calm = new FaceReactions.Winner(FaceExpression.NEUTRAL, 100);
		FaceReactions.Winner focus = new FaceReactions.Winner(FaceExpression.FOCUSED, 100);
		FaceReactions.Winner fury = new FaceReactions.Winner(FaceExpression.FURIOUS, 500);
		assertSame(calm, memory.hold(calm, 10f));
		// Focus has the same priority as calm, which has been held since age 10. So focus is
		// turned away until age 14, which is 10 plus the four-tick hold.
		assertSame(calm, memory.hold(focus, 11f));
		assertSame(calm, memory.hold(focus, 13.9f));
		assertSame(focus, memory.hold(focus, 14f));
		// Fury outranks focus, so it shows at once even though focus has been held only half a
		// tick.
		assertSame(fury, memory.hold(fury, 14.5f));
	}

	@Test
	void easesTowardANewTargetWithAThreeTickTimeConstant() {
		FaceMemory memory = new FaceMemory();
		memory.ease(new float[] {0f, 1f}, 20f);
		float[] target = {1f, -1f};
		// The first ease adopts {0, 1} as it is. Three ticks on, the share closed is 1 - e^-1,
		// about 0.632, so part 1 moves from 1 toward -1 by 2 * share.
		float share = (float) (1 - Math.exp(-1));
		float[] one = memory.ease(target, 23f);
		assertEquals(share, one[0], 1e-4f);
		assertEquals(1f - 2f * share, one[1], 1e-4f);
		float[] two = memory.ease(target, 26f);
		// Two three-tick steps compound, so six ticks after the start the gap closed is 1 - e^-2.
		assertEquals((float) (1 - Math.exp(-2)), two[0], 1e-4f);
	}
}
