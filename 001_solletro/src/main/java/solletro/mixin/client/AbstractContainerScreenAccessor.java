/*
 * Exposes the container screen's private left and top position and image width and height as
 * readable accessor methods, so other code can locate the drawn panel.
 */
package solletro.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int solletro$leftPos();

    @Accessor("topPos")
    int solletro$topPos();

    @Accessor("imageWidth")
    int solletro$imageWidth();

    @Accessor("imageHeight")
    int solletro$imageHeight();
}
