package solletro.mixin.client;

import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@code CATEGORY_SORT_ORDER} map that Controls-screen category
 * ordering is derived from.
 */
@Mixin(KeyMapping.class)
public interface KeyMappingCategoryAccessor {
	/**
	 * Mixin supplies the body of static accessors; this throw is reached only if the mixin was not
	 * applied.
	 */
	@Accessor("CATEGORY_SORT_ORDER")
	static Map<String, Integer> solletro$categoryOrder() {
		throw new AssertionError();
	}
}
