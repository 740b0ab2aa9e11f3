/*
 * Generates a setter for Options.keyMappings. @Mutable lets it replace the final array after
 * construction.
 */
package solletro.mixin.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface OptionsAccessor {
	@Accessor("keyMappings")
	@Mutable
	void solletro$setKeyMappings(KeyMapping[] keyMappings);
}
