// Stand-in for the Punchy Menus API: what the menu offers a provider and an action.
package punchy.client.menu.api;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class MenuContext {
    /** Opens a screen over the menu; {@code child} makes it from the screen to return to. */
    public void openChild(Function<Object, ?> child) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen((Screen) child.apply(minecraft.screen));
    }
}
