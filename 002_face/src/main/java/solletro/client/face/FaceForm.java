package solletro.client.face;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A procedurally drawn eye: the shapes the eye actually changes between.
 *
 * <p>A form draws itself into a grid of cells. Each one knows the <em>smallest</em>
 * number of rows it can draw in, so the head decides only how many cells it
 * has to spend, and each shape decides where those cells go.
 */
public enum FaceForm implements FaceShape {

    /** A drawn eye that takes and gives shape: openness is carried by lid and wide. */
    OPEN,
    /** A closed line: sleep, calm, satisfaction. */
    LINE,
    /** An arc: joy. */
    ARC,
    /** An inverted arc held like cupped hands: eyes shut, peace, bliss. */
    CUP,
    /** Two short strokes pressed against each other: clenching. */
    PRESS,
    /** Two strokes crossing: knocked out. */
    CROSS,
    /** A ring chasing round the eye: disorientation. */
    SPIRAL,
    /** A filled heart. */
    HEART,
    /** Nothing at all. */
    BLANK;

    /** Ticks per step the {@link #SPIRAL} takes around its ring. */
    static final float SPIRAL_STEP = 1.5f;

    /** The two pinks the heart alternates between. */
    private static final int HEART_PINK = 0xFF3F6E;
    private static final int HEART_BEAT_PINK = 0xFF6F92;

    // Heart glyphs, largest first; the first one that fits is centred in the grid.
    private static final String[][] HEARTS = {
            {
                ".##..##.",
                "########",
                "########",
                ".######.",
                "..####..",
                "...##..."
            }, {
                ".##..##.",
                "########",
                "########",
                "..####..",
                "...##..."
            }, {
                ".##..##.",
                "########",
                "..####..",
                "...##..."
            }, {
                "##..##",
                "######",
                "######",
                ".####.",
                "..##.."
            }, {
                "##..##",
                "######",
                ".####.",
                "..##.."
            }, {
                "##..##",
                ".####.",
                "..##.."
            }, {
                "#..#", "####", "####", ".##."
            }, {
                "#..#", "####", ".##."
            },
    };
    // Cross glyphs, largest first.
    private static final String[][] CROSSES = {
        {
            "##....##",
            ".##..##.",
            "..####..",
            "...##...",
            "...##...",
            "..####..",
            ".##..##.",
            "##....##"
        }, {
            "#....#",
            ".#..#.",
            "..##..",
            "..##..",
            ".#..#.",
            "#....#"
        }, {
            "#..#",
            ".##.",
            ".##.",
            "#..#"
        }, {
            "#..#", ".##.", "#..#"
        },
    };

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale, so "I" stays "i" even
     * under a Turkish locale.
     */
    @Override public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override public int color(float age) {
        return this == HEART ? heartColor(age) : 0xFFFFFFFF;
    }

    static int heartColor(float age) {
        // Switches pink every 10 ticks: age 0 to 9.9 gives HEART_PINK, 10 to 19.9 gives
        // HEART_BEAT_PINK. floorMod keeps the alternation going below zero, so age -5 gives
        // HEART_BEAT_PINK.
        return Math.floorMod((int) Math.floor(age / 10f), 2) == 0 ? HEART_PINK : HEART_BEAT_PINK;
    }

    @Override public boolean onWhite() {
        return this == SPIRAL;
    }

    @Override public boolean closed() {
        return this == LINE || this == ARC || this == CUP || this == PRESS || this == CROSS;
    }

    @Override public boolean drawn() {
        // OPEN and BLANK have no case in cells(), so their grids come back all false.
        return this != OPEN && this != BLANK;
    }

    @Override public int minRows() {
        return switch (this) {
            case LINE, ARC, CUP -> 2;
            case PRESS, CROSS, SPIRAL, HEART -> 3;
            // OPEN and BLANK fall here.
            default -> 2;
        };
    }

    /**
     * Row-major, cols * rows cells. Side 1 mirrors the finished grid left to right; side 2 only
     * changes PRESS, which then draws two presses facing each other.
     */
    @Override public boolean[] cells(int cols, int rows, int side, float age) {
        boolean[] c = new boolean[cols * rows];
        switch (this) {
            case LINE -> row(c, cols, rows / 2, 0, cols);
            case ARC -> arch(c, cols, rows, false);
            case CUP -> arch(c, cols, rows, true);
            case PRESS -> {
                if (side == 2) pressBoth(c, cols, rows);
                else press(c, cols, rows);
            }
            case CROSS -> cross(c, cols, rows);
            case SPIRAL -> spiral(c, cols, rows, age);
            case HEART -> heart(c, cols, rows);
        }
        return side == 1 ? mirror(c, cols, rows) : c;
    }

    /**
     * The single shape two eye shapes reduce to when only one can be drawn.
     *
     * <p>An open eye gives way to the other shape, except to a plain line;
     * otherwise the first shape wins.
     */
    public static FaceShape middle(FaceShape right, FaceShape left) {
        // For example, OPEN with LINE gives OPEN, OPEN with HEART gives HEART, and ARC with CUP
        // gives ARC.
        if (right.equals(left)) return right;
        if (right == OPEN) return left == LINE ? OPEN : left;
        if (left == OPEN) return right == LINE ? OPEN : right;
        return right;
    }

    private static void arch(boolean[] c, int cols, int rows, boolean cup) {
        // Three steps once the grid is wide and tall enough, two otherwise;
        // a very narrow eye only gets a flat row.
        int dip = cols >= 6 && rows >= 3 ? 3 : 2;
        if (cols < 4) {
            // CUP puts the row at the bottom; ARC puts it just above the middle, floored at row 0.
            row(c, cols, cup ? rows - 1 : Math.max(0, rows / 2 - 1), 0, cols);
            return;
        }
        // Centres the steps vertically. For cols 8, rows 4, ARC: dip 3, top 0; row 0 lights
        // columns 2 to 5, row 1 columns 1 and 6, row 2 columns 0 and 7, a curve opening downward.
        // CUP reverses the row order so the curve opens upward.
        int top = (rows - dip) / 2;
        for (int d = 0; d < dip; d++) {
            int y = top + (cup ? dip - 1 - d : d);
            // The first step is a full row; each later step is a pair of
            // cells one column further in from both ends.
            int x = dip - 1 - d;
            if (d == 0) row(c, cols, y, x, cols - x);
            else {
                set(c, cols, y, x);
                set(c, cols, y, cols - 1 - x);
            }
        }
    }

    private static void press(boolean[] c, int cols, int rows) {
        // For rows below 3, top goes negative and set() drops the rows above the grid. For cols 6:
        // h is 3, rows top and top + 2 light columns 0 to 2, and the middle row lights columns 3
        // to 5.
        int top = (rows - 3) / 2;
        int h = Math.max(1, cols / 2);
        row(c, cols, top, 0, h);
        row(c, cols, top + 1, cols - h, cols);
        row(c, cols, top + 2, 0, h);
    }

    /** One press drawn into the left half and mirrored onto the right half. */
    private static void pressBoth(boolean[] c, int cols, int rows) {
        // For odd cols the centre column stays unlit: cols 7 gives half 3, lighting columns 0 to 2
        // and their mirrors 4 to 6.
        int half = Math.max(1, cols / 2);
        boolean[] source = new boolean[half * rows];
        press(source, half, rows);
        for (int r = 0; r < rows; r++)
            for (int x = 0; x < half; x++)
                if (source[r * half + x]) {
                    set(c, cols, r, x);
                    set(c, cols, r, cols - 1 - x);
                }
    }

    private static void cross(boolean[] c, int cols, int rows) {
        // Falls back to a flat middle row when no cross glyph fits.
        if (!fit(c, cols, rows, CROSSES)) row(c, cols, rows / 2, 0, cols);
    }

    /**
     * The eye's outline lit all round except for a gap of a third of its
     * length, which moves round the ring one step every {@link #SPIRAL_STEP}
     * ticks, plus one inner cell beside the lit end just behind the gap.
     */
    private static void spiral(boolean[] c, int cols, int rows, float age) {
        int[] ring = ring(cols, rows);
        // For cols 6, rows 3 the ring has 14 cells and gap is 4. At age 0 ring cells 0 to 3 are
        // dark; at age 1.5 the gap starts at cell 1.
        int gap = Math.max(1, ring.length / 3);
        int head = Math.floorMod((int) Math.floor(age / SPIRAL_STEP), ring.length);
        for (int i = 0; i < ring.length; i++)
            if (Math.floorMod(i - head, ring.length) >= gap) c[ring[i]] = true;
        // Only grids with an inside get the inner cell.
        if (cols >= 4 && rows >= 4) {
            // The ring cell just before the gap start is always lit, since its offset is
            // ring.length - 1, which is at least gap. Clamping it into rows 1 to rows - 2 and
            // columns 1 to cols - 2 pulls it off the outline into the interior.
            int tail = ring[Math.floorMod(head - 1, ring.length)];
            int tr = tail / cols, tc = tail % cols;
            int ir = Math.max(1, Math.min(rows - 2, tr));
            int ic = Math.max(1, Math.min(cols - 2, tc));
            c[ir * cols + ic] = true;
        }
    }

    /** The outline of the eye walked as a ring, starting top-left, going clockwise. */
    static int[] ring(int cols, int rows) {
        // The length is 2 * (cols + rows) - 4 when both are at least 2, e.g. 10 for 4 by 3. The
        // rows > 1 and cols > 1 guards keep a one-row or one-column grid from listing a cell
        // twice. Needs cols and rows of at least 1; an empty ring makes the floorMod in spiral()
        // divide by zero.
        List<Integer> out = new ArrayList<>();
        for (int x = 0; x < cols; x++) out.add(x);
        for (int y = 1; y < rows; y++) out.add(y * cols + cols - 1);
        for (int x = cols - 2; x >= 0 && rows > 1; x--) out.add((rows - 1) * cols + x);
        for (int y = rows - 2; y >= 1 && cols > 1; y--) out.add(y * cols);
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The largest heart glyph that fits; the bottom two rows filled when none does. */
    private static void heart(boolean[] c, int cols, int rows) {
        if (!fit(c, cols, rows, HEARTS)) {
            // A one-row grid gets just that row.
            for (int y = Math.max(0, rows - 2); y < rows; y++) row(c, cols, y, 0, cols);
        }
    }

    private static boolean fit(boolean[] c, int cols, int rows, String[][] arts) {
        for (String[] art : arts) {
            // Glyphs are tried largest first and the first that fits wins, so their order matters.
            // The smallest heart and cross are 4 by 3, matching minRows of 3.
            if (art[0].length() > cols || art.length > rows) continue;
            // Odd leftover space is floored, so a 6-wide glyph in 9 columns starts at column 1.
            int ox = (cols - art[0].length()) / 2;
            int oy = (rows - art.length) / 2;
            for (int y = 0; y < art.length; y++)
                for (int x = 0; x < art[y].length(); x++)
                    if (art[y].charAt(x) == '#') set(c, cols, oy + y, ox + x);
            return true;
        }
        return false;
    }

    private static void row(boolean[] c, int cols, int y, int from, int to) {
        // Clamps columns only; set() handles an out-of-range row.
        for (int x = Math.max(0, from); x < Math.min(cols, to); x++) set(c, cols, y, x);
    }

    private static void set(boolean[] c, int cols, int y, int x) {
        int i = y * cols + x;
        // The i >= c.length check catches rows past the bottom. Out-of-grid writes are dropped
        // silently, so shapes can run off small grids without error.
        if (y < 0 || x < 0 || x >= cols || i >= c.length) return;
        c[i] = true;
    }

    private static boolean[] mirror(boolean[] c, int cols, int rows) {
        boolean[] out = new boolean[c.length];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                out[y * cols + x] = c[y * cols + (cols - 1 - x)];
        return out;
    }

    /**
     * How far a column {@code fromOuter} cells in from the outer edge lies
     * past the end of the half, as a fraction of the half; {@code 0} up to
     * there.
     */
    static float stair(int fromOuter, int cols) {
        // For cols 8: half is 4; fromOuter 0 to 3 gives 0, 4 gives 0.25, 7 gives 1.
        int half = Math.max(1, cols / 2);
        return Math.max(0f, (float) (fromOuter - (half - 1)) / half);
    }

    /** The shape as rows of {@code #} and {@code .}, one line per row. */
    public String draw(int cols, int rows, int side, float age) {
        boolean[] c = cells(cols, rows, side, age);
        var out = new StringBuilder();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) out.append(c[y * cols + x] ? '#' : '.');
            // Every row, the last included, ends in a newline.
            out.append('\n');
        }
        return out.toString();
    }
}
