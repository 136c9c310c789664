// Stand-in for the Kingdee Cosmic platform (kd.bos): localized texts: returns the Chinese text given, in memory, members this app calls only.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * The key and module are ignored here, and the given text is always returned; the platform
     * looks the key up for the user's language.
     */
    public static String loadKDString(String text, String key, String module, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
