/*
 * Builds Android log tags that start with "zedmusic_" and stay within the 23-character tag limit.
 */
package net.valbenia.zedmusic.tags;

public class LogTag {

    // Maximum length of an Android logging tag.
    private static final int MAX_LOG_TAG_LENGTH = 23;
    private static final String LOG_PREFIX = "zedmusic_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    public static String tagFor(Class cls) {
        return tagFor(cls.getSimpleName());
    }
    public static String tagFor(String tag) {
        // 23 minus the 9-character prefix leaves 14, so names up to 14 characters are kept whole.
        // "OfflineListFragment" (19) keeps its first 13, giving "zedmusic_OfflineListFr".
        if (tag.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + tag.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }
        return LOG_PREFIX + tag;
    }

    public static void log(String message, Object... args) {
    }
}
