/*
 * Static string helpers for the parsers and protocol code: trimming by a set of characters,
 * scanning for the first character in or not in a set, reading a value that may be quoted, and
 * counting UTF-8 bytes. The trims strip any of the given characters, not a suffix or prefix.
 */
package nl.zendefen.core.utils;

import java.nio.charset.StandardCharsets;

import nl.zendefen.core.collections.Utils;

public class Text {
    public static final char[] CHARS_QUOTES = new char[] { '"', '\'' };

    /** Printable ASCII, 0x20 to 0x7E; control characters such as '\r' are not. */
    public static boolean isASCIIHuman(char c) {
        return c >= 0x20 && c <= 0x7E;
    }

    public static String trim(String s) {
        return s.trim();
    }

    public static String trimStart(String s, String chars) {
        int i = 0;
        while (i < s.length() && chars.indexOf(s.charAt(i)) >= 0) i++;
        return s.substring(i);
    }

    public static String trimEnd(String s, String chars) {
        int i = s.length();
        while (i > 0 && chars.indexOf(s.charAt(i - 1)) >= 0) i--;
        return s.substring(0, i);
    }

    /** @return the index of the first character from {@code from} on that is one of {@code chars}, or -1 */
    public static int firstIndexOfAny(String s, int from, char... chars) {
        for (int i = from; i < s.length(); i++) {
            if (Utils.contains(chars, s.charAt(i))) return i;
        }
        return -1;
    }

    /** @return the index of the first character from {@code from} on that is none of {@code chars}, or -1 */
    public static int firstIndexNotOfAny(String s, int from, char... chars) {
        for (int i = from; i < s.length(); i++) {
            if (!Utils.contains(chars, s.charAt(i))) return i;
        }
        return -1;
    }

    /**
     * Reads from {@code start} up to the first break character that is not inside quotes, and returns
     * the raw text read, quotes included. With {@code includeBreakChar} the break character is part of
     * the result.
     */
    public static String readPotentiallyQuoted(String s, int start, char[] quotes, char[] breakChars, boolean includeBreakChar) {
        char quote = 0;
        int i = start;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (Utils.contains(quotes, c)) {
                quote = c;
            } else if (Utils.contains(breakChars, c)) {
                if (includeBreakChar) i++;
                break;
            }
        }
        return s.substring(start, i);
    }

    public static long getByteCount(String s) {
        return s.getBytes(StandardCharsets.UTF_8).length;
    }
}
