/*
 * Parses version strings into numeric parts, lower-case suffix tokens and a channel rank, and
 * orders them so a newer release compares greater.
 */
package solletro.client.update;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateVersion implements Comparable<UpdateVersion> {
	/**
	 * Accepts an optional leading v, dot-separated numbers, an optional suffix joined by -, ., _
	 * or nothing, and an optional +build part, which is ignored.
	 */
	private static final Pattern VERSION = Pattern.compile("^[vV]?(\\d+(?:\\.\\d+)*)(?:[-._]?([a-zA-Z0-9][a-zA-Z0-9.-]*))?(?:\\+[a-zA-Z0-9.-]+)?$");
	/**
	 * Splits a suffix into runs of letters and runs of digits, so "rc10" gives "rc" and "10".
	 */
	private static final Pattern TOKEN = Pattern.compile("[a-zA-Z]+|[0-9]+");
	private final List<BigInteger> numbers; private final List<String> suffix; private final int channel;
	private UpdateVersion(List<BigInteger> numbers, List<String> suffix, int channel) { this.numbers = numbers; this.suffix = suffix; this.channel = channel; }
	static Optional<UpdateVersion> parse(String text) {
		// Null input or input longer than 128 characters is rejected.
		if (text == null || text.length() > 128) return Optional.empty();
		Matcher match = VERSION.matcher(text.trim());
		if (!match.matches()) return Optional.empty();
		List<BigInteger> numbers = new ArrayList<>();
		// BigInteger keeps long numeric parts from overflowing.
		for (String part : match.group(1).split("\\.")) numbers.add(new BigInteger(part));
		List<String> suffix = new ArrayList<>();
		Matcher tokens = TOKEN.matcher(match.group(2) == null ? "" : match.group(2).toLowerCase(Locale.ROOT));
		while (tokens.find()) suffix.add(tokens.group());
		// Fix-style suffixes rank above the plain release, any other suffix ranks below it
		int channel = suffix.isEmpty() ? 0 : switch (suffix.getFirst()) { case "hotfix", "fix", "patch", "post" -> 1; default -> -1; };
		return Optional.of(new UpdateVersion(List.copyOf(numbers), List.copyOf(suffix), channel));
	}
	@Override
	public int compareTo(UpdateVersion other) {
		// Missing parts count as zero, so 1.2 and 1.2.0 compare equal here.
		for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
			int c = number(i).compareTo(other.number(i)); if (c != 0) return c;
		}
		// Gives the order 1.2.0-beta < 1.2.0 < 1.2.0-hotfix.
		int c = Integer.compare(channel, other.channel); if (c != 0) return c;
		for (int i = 0; i < Math.min(suffix.size(), other.suffix.size()); i++) {
			String a = suffix.get(i), b = other.suffix.get(i); boolean an = Character.isDigit(a.charAt(0)), bn = Character.isDigit(b.charAt(0));
			// Two numeric tokens compare by value, a numeric token ranks below a word, and two
			// words compare by qualifier rank. For example, beta2 against rc1 compares "2" with
			// "4", so beta2 is lower.
			c = an && bn ? new BigInteger(a).compareTo(new BigInteger(b)) : an != bn ? (an ? -1 : 1) : qualifier(a).compareTo(qualifier(b));
			if (c != 0) return c;
		}
		// When one suffix is a prefix of the other, the longer one wins, so beta < beta.1.
		return Integer.compare(suffix.size(), other.suffix.size());
	}
	private BigInteger number(int i) { return i < numbers.size() ? numbers.get(i) : BigInteger.ZERO; }
	/**
	 * Unknown words become "5" plus the word, so they rank above rc and compare alphabetically
	 * among themselves.
	 */
	private static String qualifier(String value) { return switch (value) { case "dev", "snapshot" -> "0"; case "alpha", "a" -> "1"; case "beta", "b" -> "2"; case "pre", "preview" -> "3"; case "rc" -> "4"; default -> "5" + value; }; }
}
