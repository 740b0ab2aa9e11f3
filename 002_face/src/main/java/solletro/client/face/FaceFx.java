package solletro.client.face;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The additive layers drawn around face eyes: a glow of halo, bloom and hot
 * core, and a horizontal glare streak.
 *
 * <p>Each sprite is a quad over one quadrant of a 2x2 atlas, faded by its
 * vertex alpha. Where lit eyes differ in colour, the halo and glare are cut
 * into strips whose colours blend between the eyes.
 */
public final class FaceFx {

	/**
	 * Receives four vertices per quad, one quad per sprite or strip, with corners in the order
	 * (-h,-v), (-h,v), (h,v), (h,-v) along the two given axes.
	 */
	public interface Sink {
		void vertex(float x, float y, float z, float u, float v, int argb);
	}

	public record Eye(float x, float y, float z, float power, int glow,
			int trail, float bloom, float glare, float ribbon, float tracer) {}

	// u0, v0, u1, v1 per quadrant, inset by half a texel of a 128 px texture
	public static final float[] GLOW = cell(0, 0);
	public static final float[] STREAK = cell(1, 0);
	public static final float[] SOFT = cell(0, 1);
	public static final float[] LINE = cell(1, 1);

	/** sprite half-sizes in px units, and their strengths */
	private static final float HALO_SIZE = 10f;
	private static final float HALO_POWER = 0.06f;
	private static final float BLOOM_SIZE = 4.5f;
	private static final float BLOOM_POWER = 0.28f;
	private static final float CORE_SIZE = 1.6f;
	private static final float CORE_POWER = 0.30f;

	// the glare is long along the right axis and thin along up
	private static final float GLARE_LENGTH = 14f;
	private static final float GLARE_HEIGHT = 1f;
	private static final float GLARE_POWER = 0.5f;
	private static final float GLARE_LINE = 0.30f;

	/** Gaussian reach of the colour blend for each layer, in px units */
	private static final float HALO_REACH = 3.2f;
	private static final float BLOOM_REACH = 2.2f;
	private static final float GLARE_REACH = 2.4f;

	/** share toward white of a blended hot line */
	private static final float BLEND_HOT = 0.30f;

	// a blended sprite is cut into strips about PIECE px wide, at most MOST_PIECES of them
	private static final float PIECE = 1.25f;
	private static final int MOST_PIECES = 40;

	// trail, tracer and drift tuning
	public static final float TRAIL_OUT = 0.6f;
	public static final float TRAIL_LIFE = 0.5f;
	public static final float TRAIL_WIDTH = 2.2f;
	public static final float TRAIL_POWER = 0.55f;
	public static final float TRACER_LIFE = 0.9f;
	public static final float TRACER_WIDTH = 1.0f;
	public static final float TRACER_POWER = 0.8f;
	public static final float DRIFT_UP = 1.0f;
	public static final float DRIFT_OUT = 0.9f;
	public static final float DRIFT_BACK = 0.5f;

	// pulse period in ticks, and the lowest share of strength it dips to
	private static final float PULSE_TICKS = 44f;
	private static final float PULSE_LOW = 0.45f;

	// share toward white of an eye's hot core
	private static final float HOT = 0.55f;

	// day cycle: night eases in from DUSK to DARK and out from LIGHTENING to the end of the day
	private static final long DAY = 24000L;
	private static final float DUSK = 12000f;
	private static final float DARK = 13500f;
	private static final float LIGHTENING = 22500f;

	private FaceFx() {}

	private static float[] cell(int col, int row) {
		// Half a texel of a 128 px texture is about 0.0039, so cell(1, 0) spans u 0.5039 to
		// 0.9961. This keeps filtering from sampling the neighbouring quadrant.
		float inset = 0.5f / 128f;
		return new float[] {
				col / 2f + inset, row / 2f + inset,
				(col + 1) / 2f - inset, (row + 1) / 2f - inset
		};
	}

	/** the strength, pulsing between PULSE_LOW and full when {@code pulse} is set */
	public static float level(float strength, boolean pulse, float age) {
		if (!pulse) return strength;
		// The wave runs from 0 to 1 once every PULSE_TICKS, so the level swings between 0.45 and 1
		// times the strength. At age 0 the wave is 0.5, giving 0.725 times the strength.
		double wave = 0.5 + 0.5 * Math.sin(age / PULSE_TICKS * 2.0 * Math.PI);
		return strength * (PULSE_LOW + (1f - PULSE_LOW) * (float) wave);
	}

	/** how fully the sky is night: 0 by day, 1 by night, eased between */
	public static float night(long dayTime) {
		// floorMod keeps a negative day time inside 0 to DAY.
		float tick = Math.floorMod(dayTime, DAY);
		// From LIGHTENING to DAY this falls from 1 to 0. Before DUSK the share is negative and
		// clamps to 0, and from DARK to LIGHTENING it clamps to 1. For example, tick 12750 gives a
		// share of 0.5 and a night of 0.5.
		if (tick >= LIGHTENING) return 1f - ease((tick - LIGHTENING) / (DAY - LIGHTENING));
		return ease((tick - DUSK) / (DARK - DUSK));
	}

	private static float ease(float share) {
		float s = Math.max(0f, Math.min(1f, share));
		// A smoothstep curve: a share of 0.25 eases to 0.15625, and 0 and 1 stay fixed.
		return s * s * (3f - 2f * s);
	}

	/** Draws each eye's halo, bloom and hot core, scaled by the square root of
	 *  its bloom; halo and bloom blend colours when the eyes differ. */
	public static void bloom(Sink out, List<Eye> eyes, float[] cn, float[] cu, float unit) {
		// This is null when every lit eye has the same colour; the plain one-quad sprites are
		// drawn instead.
		Blend blend = Blend.of(eyes, Eye::bloom, cn, cu, unit);
		for (Eye eye : eyes) {
			float b = eye.bloom();
			if (b <= 0f) continue;
			// Size grows with the square root of the bloom but strength grows linearly, so a bloom
			// of 4 doubles the size and quadruples the strength.
			float s = (float) Math.sqrt(b) * unit;
			float p = eye.power() * b;
			if (blend != null) {
				// Halo and bloom are cut along the blend's axis between the farthest lights. The
				// hot core below is never blended.
				blend.sprite(out, eye, blend.along, blend.across, HALO_SIZE * s, HALO_SIZE * s, GLOW, p * HALO_POWER, HALO_REACH * unit, false);
				blend.sprite(out, eye, blend.along, blend.across, BLOOM_SIZE * s, BLOOM_SIZE * s, GLOW, p * BLOOM_POWER, BLOOM_REACH * unit, false);
			} else {
				sprite(out, eye, cn, cu, HALO_SIZE * s, HALO_SIZE * s, GLOW, argb(eye.glow(), p * HALO_POWER));
				sprite(out, eye, cn, cu, BLOOM_SIZE * s, BLOOM_SIZE * s, GLOW, argb(eye.glow(), p * BLOOM_POWER));
			}
			sprite(out, eye, cn, cu, CORE_SIZE * s, CORE_SIZE * s, GLOW, argb(hot(eye.glow()), p * CORE_POWER));
		}
	}

	/** Draws each eye's glare streak with a thinner hot line along it. */
	public static void glare(Sink out, List<Eye> eyes, float[] cn, float[] cu, float unit) {
		Blend blend = Blend.of(eyes, Eye::glare, cn, cu, unit);
		for (Eye eye : eyes) {
			float g = eye.glare();
			if (g <= 0f) continue;
			float s = (float) Math.sqrt(g) * unit;
			float p = eye.power() * g;
			if (blend != null) {
				// The glare keeps the sprite's own right and up axes, so it stays horizontal and
				// is cut along its length. The hot line passes true and is lifted toward white by
				// BLEND_HOT.
				blend.sprite(out, eye, cn, cu, GLARE_LENGTH * s, GLARE_HEIGHT * unit, STREAK, p * GLARE_POWER, GLARE_REACH * unit, false);
				blend.sprite(out, eye, cn, cu, GLARE_LENGTH * 0.6f * s, GLARE_HEIGHT * 0.5f * unit, STREAK, p * GLARE_LINE, GLARE_REACH * unit, true);
				// This skips the unblended sprites below, which would otherwise be drawn on top.
				continue;
			}
			sprite(out, eye, cn, cu, GLARE_LENGTH * s, GLARE_HEIGHT * unit, STREAK, argb(eye.glow(), p * GLARE_POWER));
			// a hot line: the flare's own core
			sprite(out, eye, cn, cu, GLARE_LENGTH * 0.6f * s, GLARE_HEIGHT * 0.5f * unit, STREAK, argb(hot(eye.glow()), p * GLARE_LINE));
		}
	}

	/** One layer's colour blend: the lights projected on the right/up plane,
	 *  with sprites cut along the axis between the two lights farthest apart. */
	private static final class Blend {
		private record Light(float x, float y, float weight, int rgb) {}

		private final List<Light> lights;
		private final float[] cn, cu;
		private final float unit;
		final float[] along, across;

		private Blend(List<Light> lights, float[] cn, float[] cu, float unit) {
			this.lights = lights;
			this.cn = cn;
			this.cu = cu;
			this.unit = unit;
			// When no pair has a positive x gap, for example when all lights share one x, the axis
			// stays on right and len is 1.
			float bx = 1f, by = 0f;
			float bestGap = 0f;
			for (Light i : lights)
				for (Light j : lights) {
					float dx = j.x() - i.x(), dy = j.y() - i.y();
					// Requiring dx > 0 visits each pair once and keeps bx positive, so len is
					// never zero.
					if (dx <= 0f || dx * dx + dy * dy <= bestGap) continue;
					bestGap = dx * dx + dy * dy;
					bx = dx;
					by = dy;
				}
			float len = (float) Math.sqrt(bx * bx + by * by);
			bx /= len;
			by /= len;
			along = new float[] {cn[0] * bx + cu[0] * by, cn[1] * bx + cu[1] * by, cn[2] * bx + cu[2] * by};
			// across is along turned a quarter turn within the cn/cu plane.
			across = new float[] {cu[0] * bx - cn[0] * by, cu[1] * bx - cn[1] * by, cu[2] * bx - cn[2] * by};
		}

		/** a light weighs power times this layer's level; null unless the lit
		 *  eyes differ in colour */
		static Blend of(List<Eye> eyes, Function<Eye, Float> level, float[] cn, float[] cu, float unit) {
			List<Light> lights = new ArrayList<>();
			boolean differ = false;
			for (Eye eye : eyes) {
				float weight = eye.power() * level.apply(eye);
				if (weight <= 0f) continue;
				// A single lit eye differing from the first lit eye is enough, so a Blend always
				// holds at least two lights.
				if (!lights.isEmpty() && lights.get(0).rgb() != eye.glow()) differ = true;
				lights.add(new Light(dot(eye.x(), eye.y(), eye.z(), cn), dot(eye.x(), eye.y(), eye.z(), cu), weight, eye.glow()));
			}
			return differ ? new Blend(lights, cn, cu, unit) : null;
		}

		/** The Gaussian-weighted mix of the lights' colours at a point in the
		 *  right/up plane, scaled so its brightest channel matches the weighted
		 *  brightest channel of the lights. */
		int color(float u, float v, float reach, boolean hot) {
			double r = 0, g = 0, b = 0, l = 0, total = 0;
			for (Light light : lights) {
				double du = u - light.x(), dv = v - light.y();
				// At a distance of one reach from a light, its pull is about 0.61 of its weight.
				double k = light.weight() * Math.exp(-(du * du + dv * dv) / (2.0 * reach * reach));
				total += k;
				r += k * ((light.rgb() >> 16) & 0xff);
				g += k * ((light.rgb() >> 8) & 0xff);
				b += k * (light.rgb() & 0xff);
				l += k * Math.max((light.rgb() >> 16) & 0xff, Math.max((light.rgb() >> 8) & 0xff, light.rgb() & 0xff));
			}
			double peak = Math.max(r, Math.max(g, b));
			// This covers weighted colours that are all black, and it also covers every pull
			// underflowing to zero far from all lights. In that case total is zero, so it is never
			// divided by.
			if (peak <= 0) return lights.get(0).rgb();
			// Without this scale a midpoint mix would come out dim. For example, equal red
			// 0xFF0000 and blue 0x0000FF at their midpoint give 0xFF00FF rather than a dim
			// 0x800080.
			double scale = l / total / peak;
			int rgb = (int) Math.round(r * scale) << 16 | (int) Math.round(g * scale) << 8 | (int) Math.round(b * scale);
			return hot ? toWhite(rgb, BLEND_HOT) : rgb;
		}

		void sprite(Sink out, Eye eye, float[] cn, float[] cu, float h, float v, float[] cell, float power, float reach, boolean hot) {
			// A halo at bloom 1 has h = 10 units, which gives 20 / 1.25 = 16 strips. A glare at 14
			// gives 23 strips, and nothing gives more than MOST_PIECES.
			int pieces = Math.max(1, Math.min(MOST_PIECES, (int) Math.ceil(2f * h / (PIECE * unit))));
			for (int k = 0; k < pieces; k++) {
				// extent and u advance together across each strip
				float a = (float) k / pieces, b = (float) (k + 1) / pieces;
				float x0 = -h + 2f * h * a, x1 = -h + 2f * h * b;
				float u0 = cell[0] + (cell[2] - cell[0]) * a, u1 = cell[0] + (cell[2] - cell[0]) * b;
				// Each corner is coloured at its own position, so colours interpolate only across
				// one strip's width.
				corner(out, eye, cn, cu, x0, -v, u0, cell[1], power, reach, hot);
				corner(out, eye, cn, cu, x0, v, u0, cell[3], power, reach, hot);
				corner(out, eye, cn, cu, x1, v, u1, cell[3], power, reach, hot);
				corner(out, eye, cn, cu, x1, -v, u1, cell[1], power, reach, hot);
			}
		}

		private void corner(Sink out, Eye eye, float[] cn, float[] cu, float a, float b, float u, float v, float power, float reach, boolean hot) {
			float x = eye.x() + cn[0] * a + cu[0] * b;
			float y = eye.y() + cn[1] * a + cu[1] * b;
			float z = eye.z() + cn[2] * a + cu[2] * b;
			// The colour is sampled in the blend's own plane (this.cn, this.cu), not the sprite
			// axes passed in, so it matches where the lights were projected.
			out.vertex(x, y, z, u, v, argb(color(dot(x, y, z, this.cn), dot(x, y, z, this.cu), reach, hot), power));
		}
	}

	private static float dot(float x, float y, float z, float[] axis) {
		return x * axis[0] + y * axis[1] + z * axis[2];
	}

	private static void sprite(Sink out, Eye eye, float[] cn, float[] cu, float h, float v, float[] cell, int argb) {
		corner(out, eye, cn, cu, -h, -v, cell[0], cell[1], argb);
		corner(out, eye, cn, cu, -h, v, cell[0], cell[3], argb);
		corner(out, eye, cn, cu, h, v, cell[2], cell[3], argb);
		corner(out, eye, cn, cu, h, -v, cell[2], cell[1], argb);
	}

	private static void corner(Sink out, Eye eye, float[] cn, float[] cu, float a, float b, float u, float v, int argb) {
		out.vertex(
				eye.x() + cn[0] * a + cu[0] * b,
				eye.y() + cn[1] * a + cu[1] * b,
				eye.z() + cn[2] * a + cu[2] * b,
				u, v, argb);
	}

	static int argb(int rgb, float power) {
		// Strength is clamped to 0..1 before scaling, so 0.28 becomes alpha 71. Any alpha already
		// in rgb is dropped.
		int a = Math.round(Math.max(0f, Math.min(1f, power)) * 255f);
		return (a << 24) | (rgb & 0xFFFFFF);
	}

	static int hot(int rgb) {
		return toWhite(rgb, HOT);
	}

	private static int toWhite(int rgb, float share) {
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		// With share 0.55, a channel of 0 becomes 140 and 255 stays 255.
		return Math.round(r + (255 - r) * share) << 16 | Math.round(g + (255 - g) * share) << 8
				| Math.round(b + (255 - b) * share);
	}

	/**
	 * The eye colour of a layer: the colour scoring highest on three times its
	 * chroma plus its brightest channel, lifted to full brightness.
	 */
	public static int eyeColor(int[] layer) {
		// An empty layer returns white, since max is 255 and the scale is 1.
		int best = 0xFFFFFF;
		int score = -1;
		for (int argb : layer) {
			int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
			int max = Math.max(r, Math.max(g, b));
			int spread = max - Math.min(r, Math.min(g, b));
			// Pixel alpha is ignored. Pure red scores 3*255+255 = 1020, white scores 255 and black
			// scores 0.
			int own = spread * 3 + max;
			// Strict > keeps the earliest of equal scores.
			if (own > score) {
				score = own;
				best = argb & 0xFFFFFF;
			}
		}
		int r = (best >> 16) & 0xFF, g = (best >> 8) & 0xFF, b = best & 0xFF;
		int max = Math.max(r, Math.max(g, b));
		// too dark to read as a colour: return white
		if (max < 24) return 0xFFFFFF;
		// lift toward full brightness at an unchanged ratio
		float scale = 255f / max;
		// For example, (51, 17, 0) has a scale of exactly 5 and becomes (255, 85, 0).
		return Math.round(r * scale) << 16 | Math.round(g * scale) << 8 | Math.round(b * scale);
	}
}
