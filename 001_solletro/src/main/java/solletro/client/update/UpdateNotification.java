/*
 * Draws a small toast near the top-right corner when a newer version exists, and handles clicks on
 * it. Every render call polls the shared checker and offers its result to the shared toast state.
 * The toast is hidden while an overlay is showing and for good once it has been dismissed. Clicks
 * count only while a screen is open. Both the close button and the view link dismiss the toast,
 * and the link also opens the project page.
 */
package solletro.client.update;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import solletro.client.ui.GoldUi;

public final class UpdateNotification {
	/**
	 * Shared by render and click. initialize must run first, or result() stays empty and nothing
	 * is ever drawn.
	 */
	private static final UpdateChecker CHECKER = new UpdateChecker();
	private static final UpdateToastState STATE = new UpdateToastState();
	private UpdateNotification() { }
	public static void initialize(String installed, String gameVersion, String loader) { CHECKER.start(installed, gameVersion, loader); }
	public static void render(Minecraft game, GuiGraphics graphics) {
		// Calling this every frame is harmless because the state keeps only the first offer.
		CHECKER.result().ifPresent(STATE::offer);
		if (!STATE.visible(game.getOverlay() == null)) return;
		UpdateToastState.Layout box = UpdateToastState.layout(graphics.guiWidth(), game.getWindow().getGuiScale());
		Font font = game.font;
		// Turns window pixel coordinates into GUI-scaled coordinates. With no screen open, -1 is
		// used so nothing shows as hovered.
		double mx = game.screen == null ? -1 : game.mouseHandler.xpos() * game.getWindow().getGuiScaledWidth() / game.getWindow().getScreenWidth();
		double my = game.screen == null ? -1 : game.mouseHandler.ypos() * game.getWindow().getGuiScaledHeight() / game.getWindow().getScreenHeight();
		// The Z shift of 1000 draws the toast above other GUI elements. Scaling by the layout
		// scale, which is 1.5 divided by the GUI scale, makes each layout unit cover 1.5 screen
		// pixels whatever the GUI scale. The finally block pops the pose even if drawing throws.
		graphics.pose().pushPose(); graphics.pose().translate(0.0F, 0.0F, 1000.0F); graphics.pose().scale((float) box.scale(), (float) box.scale(), 1.0F);
		try { int x = box.x(), y = box.y(), right = x + box.width(), bottom = y + box.height();
			// Draws a shadow offset by 2, a grey outline, a dark body, and a 2-unit gold bar down
			// the left edge.
			graphics.fill(x + 2, y + 2, right + 2, bottom + 2, 0x59000000); GoldUi.outline(graphics, x, y, right, bottom, 0xFF707070); graphics.fill(x + 1, y + 1, right - 1, bottom - 1, 0xF0242424); graphics.fill(x + 1, y + 1, x + 3, bottom - 1, 0xFFFFC93D);
			String title = Component.translatable("punchy_moves.update.title").getString();
			// Leaves 34 units of the width free so a long title cannot run into the close button.
			graphics.drawString(font, font.plainSubstrByWidth(title, box.width() - 34), x + 10, y + 7, 0xFFFFC93D, false);
			UpdateInfo info = STATE.info(); String versions = "v" + info.installedVersion() + " → v" + info.latestVersion();
			graphics.drawString(font, font.plainSubstrByWidth(versions, box.width() - 20), x + 10, y + 22, 0xFFFFFFFF, false);
			// Uses the same rectangle as Layout.close, so the hover highlight and the click area
			// match.
			if (box.close(mx, my)) graphics.fill(right - 20, y + 3, right - 4, y + 21, 0xFF505050); graphics.drawString(font, "×", right - 15, y + 7, box.close(mx, my) ? 0xFFFFFFFF : 0xFFAAAAAA, false);
			MutableComponent link = Component.translatable("punchy_moves.update.view"); if (box.open(mx, my)) link.withStyle(ChatFormatting.UNDERLINE); graphics.drawString(font, link, x + 10, y + 38, box.open(mx, my) ? 0xFFFFC93D : 0xFFBBBBBB, false);
		} finally { graphics.pose().popPose(); }
	}
	public static boolean click(Minecraft game, double mouseX, double mouseY) {
		// Passes the GUI-scaled width, the same value render gets from graphics.guiWidth(), so the
		// hit box lines up with the drawn box.
		if (game.screen == null || game.getOverlay() != null || !STATE.visible(true)) return false; UpdateToastState.Layout box = UpdateToastState.layout(game.getWindow().getGuiScaledWidth(), game.getWindow().getGuiScale());
		// Returns true for any click inside the box, even one that misses both buttons, so that
		// click does not fall through to the screen.
		if (!box.contains(mouseX, mouseY)) return false; if (box.close(mouseX, mouseY)) STATE.dismiss(); else if (box.open(mouseX, mouseY)) { STATE.dismiss(); Util.getPlatform().openUri(UpdateChecker.PROJECT_PAGE); } return true;
	}
}
