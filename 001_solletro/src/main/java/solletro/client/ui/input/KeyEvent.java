/*
 * Carries one key press and sorts its key code into escape or one of three confirmation codes.
 */
package solletro.client.ui.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
    public boolean isConfirmation() { return key == 257 || key == 32 || key == 335; }
}
