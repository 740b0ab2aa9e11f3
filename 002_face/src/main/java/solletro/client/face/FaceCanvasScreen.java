/*
 * Shows a gold-styled window with a left rail of two tabs and a content area whose widgets are
 * rebuilt for the chosen tab. init sizes the window and calls faceRows or glowRows by the glow
 * flag, and a tab click flips that flag and calls rebuildWidgets, which runs init again. On the
 * Face tab, clicks and drags paint the 8x8 grid into the marks array, and each change is saved
 * through FaceMarks.set. On the Glow tab, toggles and swatches are plain records that mouseClicked
 * hit-tests and renderGlow draws, and both read and write FaceSettings directly.
 */
package solletro.client.face;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import solletro.client.face.ui.ColorPickerScreen;
import solletro.client.face.ui.GoldUi;
import solletro.client.face.ui.PortScreen;
import solletro.client.face.ui.input.MouseButtonEvent;

/**
 * The face editor. The Face tab shows the face of the skin you wear with where its eyes and
 * brows were found, lets you mark them cell by cell, and tests the face; the Glow tab sets
 * each eye's glow, effects and colours on its own.
 */
public final class FaceCanvasScreen extends PortScreen {
    /**
     * Layout sizes in pixels. The face grid is 8 cells of CELL each, so 112 px square, and ROW is
     * the vertical step between glow rows.
     */
    private static final int TITLE_H = 29, RAIL = 80, TAB_H = 22, CELL = 14, ROW = 17;
    /** The brushes, in button order: what each marks and the outline it is shown with. */
    private static final int[] BRUSHES = {FaceMarks.PUPIL, FaceMarks.WHITE, FaceMarks.BROW, FaceMarks.NONE};
    /**
     * Indexed by mark value rather than by brush position, so INK[marks[i]] gives the outline
     * colour of a marked cell.
     */
    private static final int[] INK = {0, GoldUi.GOLD_300, 0xFFFFFFFF, 0xFF5FF2E0};
    /**
     * Translation key suffix and English fallback for each brush, in the same order as BRUSHES.
     */
    private static final String[][] BRUSH_TEXT = {{"pupil", "Pupil"}, {"white", "White"}, {"brow", "Brow"},
            {"erase", "Erase"}};
    /**
     * The first entry is both the FaceSettings.GLOW_PARTS key and the translation suffix; glowRows
     * and renderGlow walk this array in the same order, so rows and labels line up.
     */
    private static final String[][] PARTS = {{"whites", "Glowing whites"}, {"pupils", "Glowing pupils"},
            {"brows", "Glowing brows"}, {"sparkles", "Glowing sparkles"}};
    /**
     * As PARTS, keyed into FaceSettings.GLOW_EFFECTS; these rows follow the part rows.
     */
    private static final String[][] EFFECTS = {{"bloom", "Bloom"}, {"glare", "Glare"}, {"trail", "Trail"},
            {"tracer", "Tracer"}};

    private final Screen parent;
    /**
     * Kept across rebuildWidgets, so init rebuilds the tab last chosen.
     */
    private boolean glow;
    private boolean menuFont;
    /**
     * Window bounds, set in init; gridX, gridY and sideX are set only by faceRows.
     */
    private int left, top, right, bottom, gridX, gridY, sideX;
    private ResourceLocation skin;
    /** The marks being edited, or null without a skin. */
    private int[] marks;
    private int brush = FaceMarks.PUPIL;
    /** What a drag paints, or -1 while not painting. */
    private int painting = -1;
    /**
     * look and reaction are list indexes that start at -1, so the first press shows entry 0;
     * glance flips sign on each press, from -1 to 1 and back.
     */
    private int look = -1, reaction = -1, glance = -1;
    /**
     * Name of the last look or reaction tested, drawn under the grid.
     */
    private Component showing;
    private Button done;
    private final Button[] brushButtons = new Button[BRUSHES.length];
    private final List<Toggle> toggles = new ArrayList<>();
    private final List<Swatch> swatches = new ArrayList<>();

    /** A switch drawn with {@link GoldUi#toggle}. */
    private record Toggle(int x, int y, BooleanSupplier on, Consumer<Boolean> set) {
    }

    /** One eye's glow or trail colour, picked on click. */
    private record Swatch(int x, int y, int eye, boolean trail) {
    }

    /**
     * The parent is the screen that onClose returns to.
     */
    public FaceCanvasScreen(Screen parent) {
        super(text("punchy_moves.face.editor", "Face editor"));
        this.parent = parent;
    }

    /** This editor, opened on its Glow tab. */
    public FaceCanvasScreen glowTab() {
        // Must be called before the screen is shown so that init builds the Glow tab.
        glow = true;
        return this;
    }

    @Override
    protected void init() {
        menuFont = GoldUi.menuFont();
        // The window is at most 360x260 and otherwise leaves 6 px on each side; a 300-wide screen
        // gives w = 288 and left = 6.
        int w = Math.min(width - 12, 360), h = Math.min(height - 12, 260);
        left = (width - w) / 2;
        top = (height - h) / 2;
        right = left + w;
        bottom = top + h;
        // init runs again on resize and on rebuildWidgets, so these hand-kept lists are emptied to
        // avoid stacking duplicates.
        toggles.clear();
        swatches.clear();
        done = addRenderableWidget(Button.builder(text("punchy_moves.ui.done", "Done"), b -> onClose())
                .bounds(left + 8, bottom - 28, RAIL - 16, 20).build());
        int x = left + RAIL + 10, y = top + TITLE_H + 10;
        if (glow) glowRows(x, y);
        else faceRows(x, y);
    }

    private void faceRows(int x, int y) {
        skin = FaceSkins.ownSkin();
        // Without a skin, marks stays null, so the brush and reset buttons are inactive and grid
        // clicks are ignored.
        marks = skin == null ? null : start(skin);
        gridX = x;
        gridY = y;
        // The side column starts 10 px right of the 112 px grid.
        sideX = x + 8 * CELL + 10;
        for (int i = 0; i < BRUSHES.length; i++) {
            int kind = BRUSHES[i];
            // Two columns 62 px apart and rows 24 px apart; brush 2 (brow) lands at sideX, y + 54.
            brushButtons[i] = addRenderableWidget(Button.builder(
                    text("punchy_moves.face.editor." + BRUSH_TEXT[i][0], BRUSH_TEXT[i][1]), b -> brush = kind)
                    .bounds(sideX + i % 2 * 62, y + 30 + i / 2 * 24, 58, 20).build());
            brushButtons[i].active = marks != null;
        }
        // Removing the player's marks makes start fall back to the face found on the skin.
        addRenderableWidget(Button.builder(text("punchy_moves.face.editor.use_found", "Use what was found"), b -> {
            FaceMarks.set(skin, null);
            marks = start(skin);
        }).bounds(sideX, y + 78, 120, 20).build()).active = marks != null;
        String[][] tests = {{"blink", "Blink"}, {"glance", "Glance"}, {"raise_brows", "Brows"}, {"look", "Look"},
                {"reaction", "React"}};
        // The button index is what test switches on, so the tests array order must match its
        // cases.
        for (int i = 0; i < tests.length; i++) {
            int test = i;
            addRenderableWidget(Button.builder(text("punchy_moves.face.editor." + tests[i][0], tests[i][1]),
                    b -> test(test)).bounds(x + i * 52, gridY + 8 * CELL + 10, 48, 20).build());
        }
    }

    private void glowRows(int x, int y) {
        // The eye 1 (Left) column sits against the window's right edge, and the eye 0 (Right)
        // column sits TOGGLE_W + 14 px to its left; renderGlow repeats this layout for its
        // headings.
        int eyeLeft = right - 10 - GoldUi.TOGGLE_W, eyeRight = eyeLeft - GoldUi.TOGGLE_W - 14;
        // The setter rebuilds the widgets because the rows built below exist only while the eyes
        // are set apart.
        toggles.add(new Toggle(eyeLeft, y, FaceSettings::eyesApart, on -> {
            FaceSettings.setEyesApart(on);
            rebuildWidgets();
        }));
        // With the eyes together, only this first toggle is shown.
        if (!FaceSettings.eyesApart()) return;
        // Rows begin below the Right and Left headings that renderGlow draws at y + 22.
        int row = y + 34;
        for (String[] part : PARTS) {
            // Each part is one bit of an eye's glow mask, read by masking FaceSettings.glow and
            // written with setGlows.
            int bit = FaceSettings.GLOW_PARTS.get(part[0]);
            for (int eye = 0; eye < 2; eye++) {
                int e = eye;
                toggles.add(new Toggle(eye == 0 ? eyeRight : eyeLeft, row, () -> (FaceSettings.glow(e) & bit) != 0,
                        on -> FaceSettings.setGlows(e, bit, on)));
            }
            row += ROW;
        }
        for (String[] effect : EFFECTS) {
            int bit = FaceSettings.GLOW_EFFECTS.get(effect[0]);
            for (int eye = 0; eye < 2; eye++) {
                int e = eye;
                toggles.add(new Toggle(eye == 0 ? eyeRight : eyeLeft, row, () -> FaceSettings.effect(e, bit),
                        on -> FaceSettings.setEffect(e, bit, on)));
            }
            row += ROW;
        }
        // Row 0 holds the glow colours and row 1 the trail colours; row is advanced in the loop
        // header.
        for (int colour = 0; colour < 2; colour++, row += ROW) {
            swatches.add(new Swatch(eyeRight, row, 0, colour == 1));
            swatches.add(new Swatch(eyeLeft, row, 1, colour == 1));
        }
    }

    /** The marks to start from: the player's own, else those of the face found on the skin. */
    private static int[] start(ResourceLocation skin) {
        int[] own = FaceMarks.marks(skin);
        // Cloned because FaceMarks.rig caches by array identity, and painting straight into the
        // stored array would change it in place without FaceMarks.set, leaving a stale cached rig.
        if (own != null) return own.clone();
        // Stays all NONE when no face is found.
        int[] marks = new int[64];
        FaceRig rig = FaceSkins.found(skin, FaceSkins.ownWithHat());
        if (rig == null) return marks;
        for (FaceRig.Eye eye : rig.eyes()) {
            for (int r = eye.row(); r < eye.row() + eye.height(); r++) {
                for (int c = eye.col(); c < eye.col() + eye.width(); c++) {
                    // A cell is a pupil when the eye has no white, or when its column falls in the
                    // pupil run; an eye at column 1, width 3, with pupilCol 2 and pupilWidth 1
                    // gets whites at columns 1 and 3 and a pupil at 2.
                    boolean pupil = eye.whiteCol() < 0 || c >= eye.pupilCol() && c < eye.pupilCol() + eye.pupilWidth();
                    marks[r * 8 + c] = pupil ? FaceMarks.PUPIL : FaceMarks.WHITE;
                }
            }
        }
        for (FaceRig.Brow brow : rig.brows()) {
            // A brow is a one-row run starting at its column.
            for (int i = 0; i < brow.width(); i++) marks[brow.row() * 8 + brow.col() + i] = FaceMarks.BROW;
        }
        return marks;
    }

    /** Plays one test on the faces through {@link FacePreview}. */
    private void test(int which) {
        switch (which) {
            // Case order follows the tests array in faceRows: blink, glance, brows, look, then
            // reaction.
            case 0 -> FacePreview.show(1f, 300L);
            // Alternates the glance direction on each press.
            case 1 -> FacePreview.glance(glance = -glance, 1000L);
            case 2 -> FacePreview.brows(1, 1000L);
            case 3 -> {
                List<String> names = FaceLibrary.lookNames();
                // Steps through the look names and wraps around; with three names, presses show 0,
                // 1, 2, 0.
                String name = names.get(look = (look + 1) % names.size());
                FacePreview.look(name, 3000L);
                showing = Component.literal(name);
            }
            default -> {
                // Steps through the reactions the same way; the first of the reaction's WORDS is
                // the English fallback label.
                String id = FaceSettings.REACTIONS.get(reaction = (reaction + 1) % FaceSettings.REACTIONS.size());
                FacePreview.reaction(id, 3000L);
                showing = text("punchy_moves.face.reaction." + id, FaceSettings.WORDS.get(id)[0]);
            }
        }
    }

    /** The face cell under a point, or -1. */
    private int cellAt(double x, double y) {
        // Returns -1 outside the 112 px grid, so callers can pass any point.
        if (x < gridX || y < gridY || x >= gridX + 8 * CELL || y >= gridY + 8 * CELL) return -1;
        // A point 20 px right of and 30 px below the grid origin is row 2, column 1, so cell 17.
        return (int) ((y - gridY) / CELL) * 8 + (int) ((x - gridX) / CELL);
    }

    private void paint(int cell) {
        // Skips off-grid and unchanged cells, so dragging over cells already set does not save
        // again.
        if (cell < 0 || marks[cell] == painting) return;
        marks[cell] = painting;
        // Every changed cell is saved at once, which rewrites the file and drops the cached rig.
        FaceMarks.set(skin, marks);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            double x = event.x(), y = event.y();
            // Tabs are checked before anything else and switch by rebuilding the widgets.
            for (int tab = 0; tab < 2; tab++) {
                int ty = top + TITLE_H + 4 + tab * TAB_H;
                if (x >= left && x < left + RAIL && y >= ty && y < ty + TAB_H) {
                    glow = tab == 1;
                    rebuildWidgets();
                    return true;
                }
            }
            for (Toggle t : toggles) {
                // A toggle's hit box is TOGGLE_W wide and KNOB_H high, the same area render uses
                // for hover.
                if (x >= t.x() && x < t.x() + GoldUi.TOGGLE_W && y >= t.y() && y < t.y() + GoldUi.KNOB_H) {
                    t.set().accept(!t.on().getAsBoolean());
                    return true;
                }
            }
            for (Swatch s : swatches) {
                if (x >= s.x() && x < s.x() + GoldUi.TOGGLE_W && y >= s.y() && y < s.y() + 12) {
                    pick(s);
                    return true;
                }
            }
            // Painting works only on the Face tab with a skin; those lists are empty there, so
            // grid clicks reach this check.
            int cell = glow || marks == null ? -1 : cellAt(x, y);
            if (cell >= 0) {
                // Clicking a cell that already has the brush's kind makes the whole drag erase; a
                // pupil brush pressed on a pupil cell clears it and every cell dragged over after
                // it.
                painting = marks[cell] == brush ? FaceMarks.NONE : brush;
                paint(cell);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // painting is -1 when the press did not start on the grid, so such drags go to the base
        // class.
        if (painting >= 0) {
            paint(cellAt(event.x(), event.y()));
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a paint drag.
        painting = -1;
        return super.mouseReleased(event);
    }

    /** Opens the colour picker for one eye's glow or trail colour; cancelling restores it. */
    private void pick(Swatch s) {
        // A negative colour means auto; the picker then opens on white.
        int before = s.trail() ? FaceSettings.trailColor(s.eye()) : FaceSettings.glowColor(s.eye());
        IntConsumer apply = rgb -> {
            if (s.trail()) FaceSettings.setTrailColor(s.eye(), rgb);
            else FaceSettings.setGlowColor(s.eye(), rgb);
        };
        // Choosing the auto option stores -1, and cancelling puts back the value from before,
        // including -1.
        minecraft.setScreen(new ColorPickerScreen(this,
                s.trail() ? text("punchy_moves.face.trail_color", "Trail color")
                        : text("punchy_moves.face.glow_color", "Glow color"),
                before < 0 ? 0xFFFFFF : before, FaceSettings.GLOW_COLORS, apply, () -> apply.accept(-1),
                s.trail() ? text("punchy_moves.face.trail_auto_long", "The glow's color")
                        : text("punchy_moves.face.editor.glow_auto", "The eye's own color"))
                .onCancel(() -> apply.accept(before))
                .sampleFrom(FaceSkins.ownFace()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything is drawn here: renderBackground is empty and super.render is not called, so
        // the buttons are drawn by the GoldUi loop below.
        GoldUi.window(g, left, top, right, bottom, TITLE_H, GoldUi.PANE);
        GoldUi.drawInk(g, font, GoldUi.heading(title.getString(), menuFont), left + 12, top + 10, GoldUi.TITLE_INK);
        g.fill(left + 1, top + TITLE_H, left + RAIL, bottom - 1, GoldUi.RAIL);
        GoldUi.vgroove(g, left + RAIL, top + TITLE_H, bottom - 1);
        String[] tabs = {text("punchy_moves.face.editor.face_tab", "Face").getString(),
                text("punchy_moves.face.editor.glow_tab", "Glow").getString()};
        for (int tab = 0; tab < 2; tab++) {
            int ty = top + TITLE_H + 4 + tab * TAB_H;
            // A tab is drawn as selected when it matches glow, and as hovered when the mouse is
            // over it.
            GoldUi.tab(g, font, left + 1, ty, RAIL - 1, TAB_H, tabs[tab], glow == (tab == 1),
                    mouseX >= left && mouseX < left + RAIL && mouseY >= ty && mouseY < ty + TAB_H);
        }
        if (glow) renderGlow(g, mouseX, mouseY);
        else renderFace(g, mouseX, mouseY);
        for (GuiEventListener child : children()) {
            if (child instanceof Button b) {
                // Done and the current brush get the primary style; the brush is highlighted only
                // on the Face tab.
                boolean primary = b == done || !glow && b == brushButtons[brushIndex()];
                GoldUi.button(g, font, b.getX(), b.getY(), b.getWidth(), b.getHeight(), b.getMessage(), primary,
                        b.isMouseOver(mouseX, mouseY), b.active);
            }
        }
    }

    private int brushIndex() {
        for (int i = 0; i < BRUSHES.length; i++) if (BRUSHES[i] == brush) return i;
        // Falls back to the first brush when brush matches none.
        return 0;
    }

    private void renderFace(GuiGraphics g, int mouseX, int mouseY) {
        int[] face = skin == null ? null : FaceSkins.ownFace();
        for (int i = 0; i < 64; i++) {
            int x = gridX + i % 8 * CELL, y = gridY + i / 8 * CELL;
            int px = face == null ? 0 : face[i];
            // Fully transparent pixels show a checkerboard, since (i + i / 8) % 2 alternates along
            // both rows and columns; other pixels are drawn fully opaque.
            g.fill(x, y, x + CELL, y + CELL, px >>> 24 == 0
                    ? (i + i / 8) % 2 == 0 ? GoldUi.OFF_FILL : GoldUi.SEP : 0xFF000000 | px);
            if (marks != null && marks[i] != FaceMarks.NONE) {
                // A coloured outline with a black ring just inside it keeps the mark visible on
                // any pixel colour.
                GoldUi.outline(g, x, y, x + CELL, y + CELL, INK[marks[i]]);
                GoldUi.outline(g, x + 1, y + 1, x + CELL - 1, y + CELL - 1, 0xFF000000);
            }
        }
        GoldUi.outline(g, gridX - 1, gridY - 1, gridX + 8 * CELL + 1, gridY + 8 * CELL + 1, GoldUi.WINDOW_EDGE);
        // Outlines the cell under the mouse in gold.
        int hot = marks == null ? -1 : cellAt(mouseX, mouseY);
        if (hot >= 0) {
            int x = gridX + hot % 8 * CELL, y = gridY + hot / 8 * CELL;
            GoldUi.outline(g, x - 1, y - 1, x + CELL + 1, y + CELL + 1, GoldUi.GOLD_200);
        }
        // The status text is cut to fit between the side column and the window's right edge.
        g.drawString(font, GoldUi.ellipsize(font, status().getString(), right - 10 - sideX), sideX, gridY,
                GoldUi.TEXT_1, false);
        g.drawString(font, text("punchy_moves.face.editor.brush", "Mark cells as"), sideX, gridY + 18,
                GoldUi.TEXT_3, false);
        // Draws a colour bar under the pupil, white and brow buttons; erase, the last brush, gets
        // none.
        for (int i = 0; i < BRUSHES.length - 1; i++) {
            Button b = brushButtons[i];
            g.fill(b.getX() + 3, b.getY() + b.getHeight(), b.getX() + b.getWidth() - 3, b.getY() + b.getHeight() + 2,
                    INK[BRUSHES[i]]);
        }
        if (showing != null) {
            g.drawString(font, showing, gridX, gridY + 8 * CELL + 36, GoldUi.TEXT_2, false);
        }
    }

    /** Where the rig in use comes from. */
    private Component status() {
        // Checked in priority order: no skin, the player's marks, markers painted on the skin,
        // then the face finder.
        if (skin == null) return text("punchy_moves.face.needs_world", "Join a world to change this for your skin.");
        if (FaceMarks.marks(skin) != null) return text("punchy_moves.face.editor.yours", "Marked by you");
        if (FaceSkins.marked(skin)) return text("punchy_moves.face.editor.skin_marks", "Marked on the skin");
        boolean withHat = FaceSkins.ownWithHat();
        if (FaceSkins.found(skin, withHat) == null) {
            return text("punchy_moves.face.editor.none", "No face found: mark it yourself");
        }
        // A found face shows as Found when FaceSkins.rig returns a rig for it, and otherwise shows
        // the unsure text.
        return FaceSkins.rig(skin, withHat, false) != null ? text("punchy_moves.face.editor.found", "Found")
                : text("punchy_moves.face.editor.unsure", "Found, but only you see it");
    }

    private void renderGlow(GuiGraphics g, int mouseX, int mouseY) {
        int x = left + RAIL + 10, y = top + TITLE_H + 10;
        g.drawString(font, text("punchy_moves.face.editor.eyes_apart", "Different eyes"), x, y + 4,
                GoldUi.TEXT_1, false);
        if (!FaceSettings.eyesApart()) {
            g.drawString(font, text("punchy_moves.face.editor.eyes_together", "Off: the menu's rows set both eyes."),
                    x, y + 24, GoldUi.TEXT_3, false);
        } else {
            // Must match the column positions in glowRows so the labels sit over their toggles.
            int eyeLeft = right - 10 - GoldUi.TOGGLE_W, eyeRight = eyeLeft - GoldUi.TOGGLE_W - 14;
            g.drawString(font, text("punchy_moves.face.editor.right_eye", "Right"), eyeRight, y + 22, GoldUi.TEXT_3, false);
            g.drawString(font, text("punchy_moves.face.editor.left_eye", "Left"), eyeLeft, y + 22, GoldUi.TEXT_3, false);
            int row = y + 34;
            for (String[] part : PARTS) {
                g.drawString(font, text("punchy_moves.face.glow_" + part[0], part[1]), x, row + 4, GoldUi.TEXT_2, false);
                row += ROW;
            }
            for (String[] effect : EFFECTS) {
                g.drawString(font, text("punchy_moves.face.effect." + effect[0], effect[1]), x, row + 4,
                        GoldUi.TEXT_2, false);
                row += ROW;
            }
            // Labels for the two swatch rows added last in glowRows.
            g.drawString(font, text("punchy_moves.face.glow_color", "Glow color"), x, row + 2, GoldUi.TEXT_2, false);
            g.drawString(font, text("punchy_moves.face.trail_color", "Trail color"), x, row + ROW + 2,
                    GoldUi.TEXT_2, false);
        }
        for (Toggle t : toggles) {
            // Each toggle's state is read live every frame through its supplier.
            GoldUi.toggle(g, t.x(), t.y(), t.on().getAsBoolean(), mouseX >= t.x() && mouseX < t.x() + GoldUi.TOGGLE_W
                    && mouseY >= t.y() && mouseY < t.y() + GoldUi.KNOB_H);
        }
        for (Swatch s : swatches) {
            int rgb = s.trail() ? FaceSettings.trailColor(s.eye()) : FaceSettings.glowColor(s.eye());
            // An auto colour (negative) is drawn as an empty fill labelled auto.
            g.fill(s.x(), s.y(), s.x() + GoldUi.TOGGLE_W, s.y() + 12, rgb < 0 ? GoldUi.OFF_FILL : 0xFF000000 | rgb);
            GoldUi.outline(g, s.x() - 1, s.y() - 1, s.x() + GoldUi.TOGGLE_W + 1, s.y() + 13, GoldUi.WINDOW_EDGE);
            if (rgb < 0) {
                g.drawString(font, text("punchy_moves.face.editor.auto", "auto"), s.x() + 3, s.y() + 2,
                        GoldUi.TEXT_2, false);
            }
        }
    }

    /**
     * Left empty so no dimmed background is drawn behind the window.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private static Component text(String key, String english) {
        // Uses the English text when the key has no translation.
        return Component.translatableWithFallback(key, english);
    }
}
