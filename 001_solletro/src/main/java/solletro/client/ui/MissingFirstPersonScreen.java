/*
 * Shows a centred card saying the first-person part is absent, with a gold button that opens
 * DOWNLOAD_URL through the platform and a light one that closes to the game. init sizes the card
 * from the wrapped body text and places the buttons on its bottom edge. render wraps the same text
 * again and paints backdrop, window, heading, body and buttons through GoldUi. The actions list
 * ties the two: init fills it in order, and render reads it to draw each widget.
 */
package solletro.client.ui;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MissingFirstPersonScreen extends Screen {
    public static final String DOWNLOAD_URL = "https://mods.example/first-person";

    /**
     * Cleared first in init so that running init again does not keep the previous buttons; index 0
     * is drawn as the primary gold button.
     */
    private final List<Button> actions = new ArrayList<>();
    private int left;
    private int top;
    private int cardWidth;
    private int cardHeight;

    public MissingFirstPersonScreen() {
        super(text("title"));
    }

    private static Component text(final String key) {
        return Component.translatable("punchy_moves.missing_first_person." + key);
    }

    @Override
    protected void init() {
        actions.clear();
        cardWidth = Math.min(390, width - 20);
        // Body height is lines × (lineHeight + 3) − 3, with at least one line. Three lines at
        // lineHeight 9 give 33, so the card is 38 + 33 + 12 + 44 + 12 = 139 tall, capped at screen
        // height − 16.
        final int bodyHeight =
                Math.max(font.lineHeight, font.split(text("body"), cardWidth - 28).size() * (font.lineHeight + 3) - 3);
        cardHeight = Math.min(38 + bodyHeight + 12 + 44 + 12, height - 16);
        left = (width - cardWidth) / 2;
        top = (height - cardHeight) / 2;
        // 56 is the 12px bottom margin plus 44 for two 20px buttons with a 4px gap.
        final int y = top + cardHeight - 56;
        actions.add(addRenderableWidget(Button.builder(text("download"), button ->
                Util.getPlatform().openUri(URI.create(DOWNLOAD_URL)))
                .bounds(left + 12, y, cardWidth - 24, 20).build()));
        actions.add(addRenderableWidget(Button.builder(text("later"), button -> onClose())
                .bounds(left + 12, y + 24, cardWidth - 24, 20).build()));
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        g.fill(0, 0, width, height, GoldUi.BACKDROP);
        GoldUi.window(g, left, top, left + cardWidth, top + cardHeight, 26, GoldUi.PANE);
        GoldUi.drawInk(g, font, GoldUi.heading(title.getString(), GoldUi.menuFont()),
                left + 12, top + 8, GoldUi.TITLE_INK);
        int y = top + 38;
        for (final FormattedCharSequence line : font.split(text("body"), cardWidth - 28)) {
            // With an uncapped card the last line ends 2px above this bound, so lines are dropped
            // only when the height was capped.
            if (y + font.lineHeight > top + cardHeight - 64) {
                break;
            }
            g.drawString(font, line, left + 14, y, GoldUi.TEXT_1, false);
            y += font.lineHeight + 3;
        }
        for (int i = 0; i < actions.size(); i++) {
            final Button b = actions.get(i);
            GoldUi.button(g, font, b.getX(), b.getY(), b.getWidth(), b.getHeight(), b.getMessage(),
                    i == 0, b.isMouseOver(mouseX, mouseY) || b.isFocused(), b.active);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(null);
    }
}
