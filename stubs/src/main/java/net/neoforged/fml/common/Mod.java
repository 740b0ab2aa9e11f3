// Stand-in for NeoForge's net.neoforged.fml.common.Mod: marks a mod's entry class; the stand-in loader
// (standin.ModLoader) finds it on the class path and constructs it with the mod event bus.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * No dist element here, unlike NeoForge's Mod.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
	/** The mod id, as in the mod's META-INF/neoforge.mods.toml. */
	String value();
}
