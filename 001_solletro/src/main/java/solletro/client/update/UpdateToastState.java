/*
 * Keeps the one update the toast shows and whether it has been dismissed, and works out the
 * toast's size, position and hit areas.
 */
package solletro.client.update;

final class UpdateToastState {
	private UpdateInfo info; private boolean finished;
	/**
	 * The first offer wins, and after dismissal no later offer brings the toast back.
	 */
	void offer(UpdateInfo update) { if (info == null && !finished) info = update; }
	UpdateInfo info() { return info; }
	boolean visible(boolean eligible) { return info != null && !finished && eligible; }
	void dismiss() { finished = true; }
	/**
	 * Each hit test divides the mouse coordinates by scale to turn them into layout units before
	 * comparing.
	 */
	record Layout(int x, int y, int width, int height, double scale) { boolean contains(double mx, double my) { mx /= scale; my /= scale; return mx >= x && mx < x + width && my >= y && my < y + height; } boolean close(double mx, double my) { mx /= scale; my /= scale; return mx >= x + width - 20 && mx < x + width - 4 && my >= y + 3 && my < y + 21; } boolean open(double mx, double my) { mx /= scale; my /= scale; return mx >= x + 8 && mx < x + width - 8 && my >= y + 34 && my < y + 50; } }
	/**
	 * For example, a GUI width of 320 at GUI scale 3 gives scale 0.5 and a canvas of 640. The
	 * width is min(184, max(80, 624)), which is 184, and x is 640 - 184 - 8 = 448.
	 */
	static Layout layout(int guiWidth, double guiScale) { double scale = 1.5 / guiScale; int canvasWidth = (int) (guiWidth / scale); int width = Math.min(184, Math.max(80, canvasWidth - 16)); return new Layout(canvasWidth - width - 8, 8, width, 54, scale); }
}
