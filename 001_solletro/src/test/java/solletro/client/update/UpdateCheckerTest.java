/*
 * Tests how UpdateChecker.select picks, from a JSON array of version entries, the newest one that
 * is listed for game 1.21.1 and loader neoforge and is newer than the installed version. One
 * helper builds each entry from four fields, and another wraps them in an array and keeps only the
 * chosen version number.
 */
package solletro.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {
	/**
	 * Each entry names a single game version and a single loader.
	 */
	private static String version(String number, String status, String game, String loader) {
		return "{\"version_number\":\"" + number + "\",\"status\":\"" + status + "\",\"game_versions\":[\"" + game
			+ "\"],\"loaders\":[\"" + loader + "\"]}";
	}

	private static Optional<String> latest(String installed, String... versions) {
		return UpdateChecker.select("[" + String.join(",", versions) + "]", installed, "1.21.1", "neoforge")
			.map(UpdateInfo::latestVersion);
	}

	@Test
	void choosesTheNewestListedVersionForThisGameAndLoader() {
		// Only 1.3.0 and 1.2.5 match status, game and loader, and 1.3.0 is the newer of them.
		assertEquals(Optional.of("1.3.0"), latest("1.2.0",
			version("1.3.0", "listed", "1.21.1", "neoforge"),
			version("1.9.0", "unlisted", "1.21.1", "neoforge"),
			version("1.8.0", "listed", "1.21.4", "neoforge"),
			version("1.7.0", "listed", "1.21.1", "fabric"),
			version("1.2.5", "listed", "1.21.1", "neoforge")));
	}

	@Test
	void ranksFixesAbovePreReleasesAndIgnoresOlderOrBrokenEntries() {
		// The entry holding only a version number is passed over despite 9.0.0, and the hotfix
		// ranks above rc1.
		assertEquals(Optional.of("1.2.0-hotfix"), latest("1.2.0",
			version("1.2.0-hotfix", "listed", "1.21.1", "neoforge"),
			version("1.2.0-rc1", "listed", "1.21.1", "neoforge"),
			"{\"version_number\":\"9.0.0\"}"));
		// With nothing newer than 2.0.0 installed, no update is offered.
		assertEquals(Optional.empty(), latest("2.0.0", version("1.9.9", "listed", "1.21.1", "neoforge")));
		// Text that is not JSON gives an empty result instead of an exception.
		assertEquals(Optional.empty(), UpdateChecker.select("{not json", "1.0.0", "1.21.1", "neoforge"));
	}
}
