package solletro.client.face.ui.input;

/** A mouse button pressed or released at a point on the screen. */
public record MouseButtonEvent(double x, double y, int button) {}
