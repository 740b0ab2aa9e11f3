/*
 * Remembers the last captured tick and its clamped partial tick, and latches a flag whenever a
 * capture goes backwards in ticks.
 */
package solletro.client.render;

public final class AnimationRenderClock {
	private int tick = Integer.MIN_VALUE;
	private float partial;
	private boolean rewound;

	public void capture(int tick, float partial) {
		if (this.tick != Integer.MIN_VALUE && tick < this.tick) {
			this.rewound = true;
		}
		this.tick = tick;
		// NaN or infinite partials become 0, and others clamp to 0..1, so 1.3 becomes 1.
		this.partial = Float.isFinite(partial) ? Math.max(0.0F, Math.min(1.0F, partial)) : 0.0F;
	}

	public float partialAt(int tick, float fallback) {
		return this.tick == tick ? this.partial : fallback;
	}

	public boolean consumeRewind() {
		boolean result = this.rewound;
		this.rewound = false;
		return result;
	}
}
