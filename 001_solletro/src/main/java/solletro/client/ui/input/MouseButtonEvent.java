/*
 * Holds one mouse button press with its pointer position and button index.
 */
package solletro.client.ui.input;

public record MouseButtonEvent(double x, double y, int button) {}
