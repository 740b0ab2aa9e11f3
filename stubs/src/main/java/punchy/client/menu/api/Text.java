// Stand-in for the Punchy Menus API: a translation key with its English text.
package punchy.client.menu.api;

public record Text(String translationKey, String english) {
    public static Text key(String key, String english) {
        return new Text(key, english);
    }
}
