/*
 * Remembers which conflicting projects have already been announced and recognises the Fresh
 * Animations player pack from its text. consume reports true only when a detected project has not
 * been acknowledged yet, and records every detected one. Acknowledgements live only as long as the
 * instance.
 */
package solletro.client.ui;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** Client-only detection state for known animation-conflict warnings. */
public final class ConflictingAnimationsState {
    public enum Project {
        NEA("Not Enough Animations"),
        FA_PLAYER("Fresh Animations: Player Extension");

        private final String title;

        Project(String title) { this.title = title; }

        public String title() { return title; }
    }

    private final Set<Project> acknowledged = EnumSet.noneOf(Project.class);

    /**
     * An empty set is always contained, so it returns false. Example: with {NEA} acknowledged,
     * {NEA, FA_PLAYER} returns true and records both; the same call again returns false.
     */
    public boolean consume(Set<Project> detected) {
        if (acknowledged.containsAll(detected)) {
            return false;
        }
        acknowledged.addAll(detected);
        return true;
    }

    /**
     * && binds tighter than ||, so the description test needs "freshlx" plus one of the two
     * phrases, while either name match alone is enough.
     */
    public static boolean isFaPlayer(String id, String title, String description) {
        String name = normalize(id + " " + title);
        String details = normalize(description);
        return name.contains("faplayer")
                || name.contains("freshanimationsplayer")
                || details.contains("freshlx") && (details.contains("playeraddon") || details.contains("playerextension"));
    }

    private static String normalize(String text) {
        // Lowercases, strips '§'-prefixed formatting codes, then keeps only a-z and 0-9, so "Fresh
        // Animations: Player" becomes "freshanimationsplayer".
        return text.toLowerCase(Locale.ROOT).replaceAll("§.", "").replaceAll("[^a-z0-9]", "");
    }
}
