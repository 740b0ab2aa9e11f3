// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo: a mod's entry of its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
	String getModId();

	ArtifactVersion getVersion();
}
