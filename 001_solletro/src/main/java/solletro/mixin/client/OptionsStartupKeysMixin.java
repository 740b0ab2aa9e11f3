/*
 * Snapshots the raw lines of the options file on the first load, before those settings are
 * applied, and serves them through SavedEmoteKeys.StartupOptions.
 */
package solletro.mixin.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Options;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import solletro.client.emote.SavedEmoteKeys;

@Mixin(Options.class)
public abstract class OptionsStartupKeysMixin implements SavedEmoteKeys.StartupOptions {
	@Shadow @Final private File optionsFile;
	@Unique private java.util.List<String> solletro$startupKeys;

	@Inject(method = "load", at = @At("HEAD"))
	private void solletro$captureStartupKeys(CallbackInfo ci) {
		// Only the first load is captured. Later reloads keep that startup snapshot.
		if (this.solletro$startupKeys != null) return;
		try {
			// A missing file gives an empty list. List.copyOf keeps the snapshot unmodifiable.
			this.solletro$startupKeys = this.optionsFile.isFile()
				? java.util.List.copyOf(Files.readAllLines(this.optionsFile.toPath(), StandardCharsets.UTF_8))
				: java.util.List.of();
		} catch (IOException e) {
			// A read failure also stores an empty list, so later loads do not try again.
			this.solletro$startupKeys = java.util.List.of();
			LoggerFactory.getLogger("punchy_moves")
				.warn("Could not snapshot startup key bindings", e);
		}
	}

	@Override
	public java.util.List<String> solletro$startupKeyLines() {
		// Before any load has run, this returns an empty list instead of null.
		return this.solletro$startupKeys == null ? java.util.List.of() : this.solletro$startupKeys;
	}
}
