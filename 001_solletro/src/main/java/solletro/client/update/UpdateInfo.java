/*
 * Pairs the installed version string with the newer one that was found.
 */
package solletro.client.update;

public record UpdateInfo(String installedVersion, String latestVersion) {}
