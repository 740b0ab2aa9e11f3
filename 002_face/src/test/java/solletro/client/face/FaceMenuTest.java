package solletro.client.face;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import punchy.client.menu.api.MenuContext;
import punchy.client.menu.api.PunchyMenus;
import punchy.client.menu.api.TabBuilder;
import solletro.client.face.ui.ColorPickerScreen;
import standin.Game;

class FaceMenuTest {
	@Test
	void theFaceTabItsColourPickerAndTheFaceEditor(@TempDir Path dir) {
		Game game = Game.start(dir, List.of());
		ResourceLocation skin = Skins.wear(game.player, dir, "mine", Skins.face(true), false);
		TabBuilder tab = PunchyMenus.build().tab("punchy_moves:face");

		// The sparkle colour row shows only while the sparkle is drawn; the faces switch greys the other rows out.
		assertFalse(tab.row("sparkle_color").visible());
		tab.row("sparkle").set("dot");
		assertEquals("dot", FaceSettings.sparkle());
		assertTrue(tab.row("sparkle_color").visible());
		// Faces off disables the other rows such as blinking. They are turned back on before the
		// picker is used.
		tab.row("faces").set(false);
		assertFalse(tab.row("blinking").enabled());
		tab.row("faces").set(true);

		// The colour picker, from white: the square's top right corner is the full hue, red; then a typed hex.
		tab.row("sparkle_color").press(new MenuContext());
		Screen picker = assertInstanceOf(ColorPickerScreen.class, game.minecraft.screen);
		// The picker panel is min(width - 12, 334) wide and centred. The square starts 10 right of
		// its left edge and 37 below its top.
		int squareX = (picker.width - Math.min(picker.width - 12, 334)) / 2 + 10;
		int squareY = (picker.height - Math.min(picker.height - 12, 217)) / 2 + 37;
		// 127 right along the top edge is the square's top-right corner: full saturation and
		// brightness at hue 0, red.
		game.click(squareX + 127, squareY);
		assertEquals(0xFF0000, FaceSettings.sparkleColor());
		// The point (164, 48) from the square is where the test expects the hex field.
		game.click(squareX + 164, squareY + 48);
		// Seven backspaces empty the field before the hex is typed.
		for (int i = 0; i < 7; i++) game.press(GLFW.GLFW_KEY_BACKSPACE);
		game.typeText("3366CC");
		assertEquals(0x3366CC, FaceSettings.sparkleColor());
		game.press(GLFW.GLFW_KEY_ESCAPE);

		// The editor starts from the eyes found on the skin; a click with the Pupil brush marks one more cell.
		tab.row("editor").press(new MenuContext());
		Screen editor = assertInstanceOf(FaceCanvasScreen.class, game.minecraft.screen);
		// The editor panel is min(width - 12, 360) wide. The grid is 90 right of its left edge and
		// 39 below its top.
		int gridX = (editor.width - Math.min(editor.width - 12, 360)) / 2 + 90;
		int gridY = (editor.height - Math.min(editor.height - 12, 260)) / 2 + 39;
		// Cells are 14 pixels, so + 7 clicks the centre of cell (3, 6), index 6 * 8 + 3 = 51.
		game.click(gridX + 3 * 14 + 7, gridY + 6 * 14 + 7);
		int[] marks = new int[64];
		marks[4 * 8 + 1] = marks[4 * 8 + 6] = FaceMarks.WHITE;
		// The whites and pupils on row 4 come from the eyes found on the skin. Only cell 51 is
		// from the click.
		marks[4 * 8 + 2] = marks[4 * 8 + 5] = marks[6 * 8 + 3] = FaceMarks.PUPIL;
		assertArrayEquals(marks, FaceMarks.marks(skin));
		// The added pupil becomes a third eye, at column 3.
		assertEquals(List.of(1, 3, 5), FaceSkins.rig(skin, true, true).eyes().stream().map(FaceRig.Eye::col).toList());
	}
}
