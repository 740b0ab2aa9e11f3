/*
 * Runs at most one background query against the Modrinth version API and keeps any newer release
 * it finds for the installed build. start checks its inputs, then hands a fetch-and-select job to
 * the executor. select parses the JSON, keeps listed entries that match the game version and
 * loader, and picks the highest version above the installed one. The job writes that choice into a
 * volatile field, which callers poll through result(). Until the job finishes, or if it fails or
 * finds nothing, result() stays empty. The package-private constructor lets the executor and
 * transport be swapped out.
 */
package solletro.client.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

public final class UpdateChecker {
	public static final URI PROJECT_PAGE = URI.create("https://modrinth.com/mod/solletro");
	private static final String API = "https://api.modrinth.com/v2/project/solletro/version";
	/**
	 * Makes sure the check runs only once for the life of this instance.
	 */
	private final AtomicBoolean started = new AtomicBoolean();
	private final Executor executor;
	private final Transport transport;
	/**
	 * Volatile because the worker thread writes this field and the render thread reads it.
	 */
	private volatile Optional<UpdateInfo> result = Optional.empty();

	/**
	 * Each task runs on its own daemon thread, so an unfinished request cannot keep the JVM alive.
	 * Redirects are refused. Any status other than 200 yields "[]", which select turns into an
	 * empty result.
	 */
	public UpdateChecker() { this(command -> { Thread worker = new Thread(command, "Punchy Moves update check"); worker.setDaemon(true); worker.start(); }, request -> { try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).followRedirects(HttpClient.Redirect.NEVER).build()) { HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)); return response.statusCode() == 200 ? response.body() : "[]"; } }); }
	UpdateChecker(Executor executor, Transport transport) { this.executor = executor; this.transport = transport; }

	public void start(String installed, String gameVersion, String loader) {
		// The flag is set before the inputs are checked, so after one call, even a rejected one,
		// every later call does nothing.
		if (!started.compareAndSet(false, true)) return;
		// A version string that does not parse, a blank game version, or a loader outside the
		// three accepted names ends the call without any request.
		if (UpdateVersion.parse(installed).isEmpty() || gameVersion == null || gameVersion.isBlank() || loader == null || !Set.of("fabric", "forge", "neoforge").contains(loader)) return;
		// Fetch and parse failures are only logged at debug level. The outer catch covers an
		// executor that refuses the task.
		try { CompletableFuture.runAsync(() -> { try { result = select(transport.fetch(request(installed, gameVersion, loader)), installed, gameVersion, loader); } catch (Exception ignored) { LoggerFactory.getLogger("punchy_moves").debug("Update check unavailable"); } }, executor); } catch (RuntimeException ignored) { }
	}

	public Optional<UpdateInfo> result() { return result; }
	/**
	 * Builds a GET request that filters on game version and loader and leaves changelogs out, with
	 * an 8 second timeout.
	 */
	static HttpRequest request(String installed, String gameVersion, String loader) {
		return HttpRequest.newBuilder(URI.create(API + "?game_versions=" + query(gameVersion) + "&loaders=" + query(loader) + "&include_changelog=false")).timeout(Duration.ofSeconds(8)).header("User-Agent", "SolleTro/" + installed + " (" + PROJECT_PAGE + ")").header("Accept", "application/json").GET().build();
	}
	/**
	 * Wraps the single value in a JSON array and URL-encodes it, so "fabric" becomes the encoded
	 * form of ["fabric"].
	 */
	private static String query(String value) { JsonArray values = new JsonArray(); values.add(value); return URLEncoder.encode(values.toString(), StandardCharsets.UTF_8); }
	static Optional<UpdateInfo> select(String body, String installed, String gameVersion, String loader) {
		// A null body or one longer than 2,000,000 characters yields no update.
		if (body == null || body.length() > 2_000_000) return Optional.empty();
		Optional<UpdateVersion> current = UpdateVersion.parse(installed); if (current.isEmpty()) return Optional.empty();
		// The search starts at the installed version, so only strictly newer entries count. latest
		// keeps the server's raw string rather than the parsed form. A malformed entry is skipped
		// on its own without ending the loop.
		try { JsonElement root = JsonParser.parseString(body); if (!root.isJsonArray()) return Optional.empty(); UpdateVersion best = current.get(); String latest = null; for (JsonElement entry : root.getAsJsonArray()) { try { JsonObject version = entry.getAsJsonObject(); if (!"listed".equals(version.get("status").getAsString()) || !contains(version.getAsJsonArray("game_versions"), gameVersion) || !contains(version.getAsJsonArray("loaders"), loader)) continue; String number = version.get("version_number").getAsString(); Optional<UpdateVersion> parsed = UpdateVersion.parse(number); if (parsed.isPresent() && parsed.get().compareTo(best) > 0) { best = parsed.get(); latest = number; } } catch (RuntimeException ignored) { } }
			return latest == null ? Optional.empty() : Optional.of(new UpdateInfo(installed, latest));
		} catch (RuntimeException ignored) { return Optional.empty(); }
	}
	/**
	 * A missing array counts as no match, and elements that are not primitives are skipped.
	 */
	private static boolean contains(JsonArray values, String wanted) { if (values == null) return false; for (JsonElement value : values) if (value.isJsonPrimitive() && wanted.equals(value.getAsString())) return true; return false; }
	/**
	 * May throw any checked exception; the worker catches it and logs it.
	 */
	@FunctionalInterface interface Transport { String fetch(HttpRequest request) throws Exception; }
}
