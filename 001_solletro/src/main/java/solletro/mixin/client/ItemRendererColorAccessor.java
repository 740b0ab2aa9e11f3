/*
 * Accessor returning the ItemColors instance held by ItemRenderer, used to read item tint colours.
 */
package solletro.mixin.client;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemRenderer.class)
public interface ItemRendererColorAccessor {
	@Accessor("itemColors")
	ItemColors solletro$colors();
}
