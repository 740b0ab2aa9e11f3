package solletro.client.face;

import java.util.Comparator;
import java.util.List;

/**
 * A shape drawn from authored grids of cells; the grid nearest the wanted
 * size is used, centred on it.
 *
 * <p>Each grid carries a TONE per cell: 0 empty, 1 the shape (the base color),
 * 2 and up an extra from {@code colors} at slot tone-2. A cell with no extra
 * colour gets -1 in {@link #cellColors}.
 *
 * <p>{@code mirror} flips the grid left to right on side 1.
 */
public record FaceGridShape(String id, boolean closed, int color,
		java.util.List<Integer> colors, boolean onWhite, boolean mirror,
		List<FaceGridShape.Grid> grids) implements FaceShape {

	/** the most extra colours a shape may carry */
	public static final int MORE_COLORS = 8;

	/** One cell layer: width x height, {@code cols * rows} tones row-major. */
	public record Grid(int cols, int rows, byte[] tones) {

		/** a one-colour grid from a bitmap: set cells get tone 1 */
		public Grid(int cols, int rows, boolean[] cells) {
			// Set cells get tone 1 and empty cells get 0.
			this(cols, rows, tonesOf(cells));
		}

		boolean at(int c, int r) {
			return tone(c, r) != 0;
		}

		public int tone(int c, int r) {
			// Cells outside the grid read as empty. Centring and mirroring rely on this when they
			// shift reads past the edge.
			return c >= 0 && r >= 0 && c < cols && r < rows
					? tones[r * cols + c] : 0;
		}

		/** which cells are set, whatever their tone */
		public boolean[] cells() {
			boolean[] out = new boolean[tones.length];
			for (int i = 0; i < out.length; i++) out[i] = tones[i] != 0;
			return out;
		}

		private static byte[] tonesOf(boolean[] cells) {
			byte[] out = new byte[cells.length];
			for (int i = 0; i < out.length; i++) out[i] = (byte) (cells[i] ? 1 : 0);
			return out;
		}
	}

	/** A shape with no extra colours. */
	public FaceGridShape(String id, boolean closed, int color, boolean onWhite,
			boolean mirror, List<Grid> grids) {
		this(id, closed, color, java.util.List.of(), onWhite, mirror, grids);
	}

	public FaceGridShape {
		// Checked here so pick's orElseThrow and minRows's orElse never fire.
		if (grids.isEmpty()) throw new IllegalArgumentException("a drawn shape needs a grid");
		if (colors.size() > MORE_COLORS) {
			throw new IllegalArgumentException("a drawn shape has " + MORE_COLORS
					+ " more colors at most");
		}
		// Copying makes the lists unmodifiable. List.copyOf also rejects null elements.
		grids = List.copyOf(grids);
		colors = List.copyOf(colors);
	}

	@Override public boolean drawn() { return true; }

	/** The fewest rows of any grid, at least 2. */
	@Override
	public int minRows() { return Math.max(2, grids.stream().mapToInt(Grid::rows).min().orElse(2)); }

	@Override
	public int color(float age) {
		return color;
	}

	@Override
	public boolean[] cells(int cols, int rows, int side, float age) {
		int[] t = tones(cols, rows, side);
		boolean[] out = new boolean[t.length];
		for (int i = 0; i < t.length; i++) out[i] = t[i] != 0;
		return out;
	}

	@Override
	public int[] cellColors(int cols, int rows, int side, float age) {
		// Returns null, not an array, when the shape has no extra colours.
		if (colors.isEmpty()) return null;
		int[] tone = tones(cols, rows, side);
		int[] out = new int[tone.length];
		for (int i = 0; i < tone.length; i++) {
			int slot = tone[i] - 2;
			// Tones 0 and 1, and tones past the last colour slot, give -1.
			out[i] = slot >= 0 && slot < colors.size() ? colors.get(slot) : -1;
		}
		return out;
	}

	private int[] tones(int cols, int rows, int side) {
		Grid grid = pick(cols, rows);
		int[] out = new int[cols * rows];
		// the grid is centred on the wanted size
		int shiftC = (grid.cols - cols) / 2;
		int shiftR = (grid.rows - rows) / 2;
		boolean flip = side == 1 && mirror;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// The flip is applied in the wanted frame, before the shift.
				int wc = (flip ? cols - 1 - c : c) + shiftC;
				out[r * cols + c] = grid.tone(wc, r + shiftR);
			}
		}
		return out;
	}

	/** The grid nearest in size, a column off weighing 16 rows; ties go to the
	 *  larger grid. */
	public Grid pick(int cols, int rows) {
		return grids.stream().min(Comparator
				.comparingInt((Grid g) -> Math.abs(g.cols - cols) * 16 + Math.abs(g.rows - rows))
				.thenComparingInt(g -> -g.cols * g.rows)).orElseThrow();
	}

	/** The cells as text: {@code #} set, {@code .} empty, one line per row. */
	public String draw(int cols, int rows, int side, float age) {
		boolean[] cells = cells(cols, rows, side, age);
		StringBuilder out = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				out.append(cells[r * cols + c] ? '#' : '.');
			}
			out.append('\n');
		}
		return out.toString();
	}
}
