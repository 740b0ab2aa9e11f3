/*
 * Exposes the fishing hook's private biting flag so mod code can read it directly.
 */
package solletro.mixin.client;

import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FishingHook.class)
public interface FishingHookAccessor {
	@Accessor("biting")
	boolean solletro$isBiting();
}
