/*
 * Shows a centred card naming the detected animation projects, with a Continue button and, when
 * FA_PLAYER is among them, an extra button opening the resource pack screen. init sizes the card
 * from the wrapped body height and stacks the buttons at its bottom; render rewraps the body and
 * stops before the first button if the card was capped. Both exits close to no screen rather than
 * returning to a previous one.
 */
package solletro.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** One-time notice for Not Enough Animations and Fresh Animations: Player Extension. */
public final class ConflictingAnimationsScreen extends Screen {
    private final Set<ConflictingAnimationsState.Project> projects;
    /**
     * Buttons in top-to-bottom order; render draws index 0 emphasised and uses its Y as the body's
     * lower limit.
     */
    private final List<Button> actions = new ArrayList<>();
    private int left;
    private int top;
    private int cardWidth;
    private int cardHeight;

    public ConflictingAnimationsScreen(Set<ConflictingAnimationsState.Project> projects) {
        super(text("title"));
        // Set.copyOf gives an unmodifiable copy and rejects null elements.
        this.projects = Set.copyOf(projects);
    }

    private Component body() {
        // Sorted by enum declaration order, so NEA is listed before FA_PLAYER; each line is "•
        // title", passed as the translation argument.
        String names = projects.stream()
                .sorted()
                .map(project -> "• " + project.title())
                .collect(Collectors.joining("\n"));
        return Component.translatable("punchy_moves.conflicting_animations.body", names);
    }

    private static Component text(String key) {
        return Component.translatable("punchy_moves.conflicting_animations." + key);
    }

    @Override
    protected void init() {
        // init can run again on resize, so the list is emptied to avoid keeping old buttons.
        actions.clear();
        cardWidth = Math.min(390, width - 20);
        // n lines take n × (lineHeight + 3) − 3 px; with lineHeight 9 and 4 lines that is 45, with
        // at least one line's height.
        int bodyHeight = Math.max(font.lineHeight, font.split(body(), cardWidth - 28).size() * (font.lineHeight + 3) - 3);
        // 44 px fits two 20 px buttons with a 4 px gap.
        int buttonHeight = projects.contains(ConflictingAnimationsState.Project.FA_PLAYER) ? 44 : 20;
        // 38 px covers the title area; the height is capped at the window minus 16, so the body
        // may be cut short.
        cardHeight = Math.min(38 + bodyHeight + 12 + buttonHeight + 12, height - 16);
        left = (width - cardWidth) / 2;
        top = (height - cardHeight) / 2;

        int y = top + cardHeight - buttonHeight - 12;
        if (projects.contains(ConflictingAnimationsState.Project.FA_PLAYER)) {
            actions.add(addRenderableWidget(Button.builder(text("packs"), button -> openPacks())
                    .bounds(left + 12, y, cardWidth - 24, 20)
                    .build()));
            y += 24;
        }
        actions.add(addRenderableWidget(Button.builder(text("continue"), button -> onClose())
                .bounds(left + 12, y, cardWidth - 24, 20)
                .build()));
    }

    private void openPacks() {
        // After the pack selection is applied, the game returns to no screen rather than to this
        // notice.
        minecraft.setScreen(new PackSelectionScreen(minecraft.getResourcePackRepository(), packs -> {
            minecraft.options.updateResourcePacks(packs);
            minecraft.setScreen(null);
        }, minecraft.getResourcePackDirectory(), Component.translatable("resourcePack.title")));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x8C000000);
        GoldUi.window(g, left, top, left + cardWidth, top + cardHeight, 26, 0xFF48494A);
        GoldUi.drawInk(g, font, GoldUi.heading(title.getString(), GoldUi.menuFont()),
                left + 12, top + 8, 0xFF1E1E1F);
        int y = top + 38;
        for (FormattedCharSequence line : font.split(body(), cardWidth - 28)) {
            // Stops body lines that would come within 8 px of the first button, which happens when
            // cardHeight was capped.
            if (y + font.lineHeight > actions.get(0).getY() - 8) {
                break;
            }
            g.drawString(font, line, left + 14, y, 0xFFFFFFFF, false);
            y += font.lineHeight + 3;
        }
        for (int i = 0; i < actions.size(); i++) {
            Button button = actions.get(i);
            // Focus counts as hover so keyboard navigation shows which button is selected.
            GoldUi.button(g, font, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                    button.getMessage(), i == 0, button.isMouseOver(mouseX, mouseY) || button.isFocused(), button.active);
        }
    }

    @Override public void onClose() { minecraft.setScreen(null); }
}
