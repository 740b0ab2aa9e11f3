// Stand-in for NeoForge's ScreenEvent: MouseButtonPressed.Pre is posted on the game bus before a mouse button press
// reaches the open screen; cancelling it keeps the press from the screen.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
	public abstract static class MouseInput extends ScreenEvent {
		private final double mouseX;
		private final double mouseY;

		protected MouseInput(double mouseX, double mouseY) {
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		public double getMouseX() {
			return mouseX;
		}

		public double getMouseY() {
			return mouseY;
		}
	}

	public abstract static class MouseButtonPressed extends MouseInput {
		protected MouseButtonPressed(double mouseX, double mouseY) {
			super(mouseX, mouseY);
		}

		public static class Pre extends MouseButtonPressed implements ICancellableEvent {
			public Pre(double mouseX, double mouseY) {
				super(mouseX, mouseY);
			}
		}
	}
}
