/*
 * True for null or a zero-length string; a string of spaces counts as content.
 */
package app.tracker.sdk.util;

public class StringUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
