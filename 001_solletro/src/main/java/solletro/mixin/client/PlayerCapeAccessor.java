/*
 * Generates a getter for the player model's cloak part, so other code can reach the cape's
 * ModelPart.
 */
package solletro.mixin.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerModel.class)
public interface PlayerCapeAccessor {
	@Accessor("cloak")
	ModelPart solletro$cape();
}
