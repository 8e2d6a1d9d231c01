/*
 * Represents a Content-Disposition header whose text value is the only stored state: the type and
 * the properties are re-parsed from that text on each read. Every change rebuilds the whole text
 * from a type plus a property list. setType and setProperty both read the current properties, edit
 * the list and write it back through buildFromParts, so property order is kept, except that a
 * property passed to setProperty moves to the end. A KeyValuePair with a null value stands for a
 * bare key.
 */
package nl.zendefen.core.io.network.http.core.headers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.collections.Utils;
import nl.zendefen.core.utils.Text;

public class ContentDisposition extends HttpHeader {

    public static final char SEPARATOR = ';';

    public enum Type {
        FormData("form-data"),
        Inline("inline"),
        Attachment("attachment");

        public final String value;
        Type(String value) {
            this.value = value;
        }

        /**
         * Compares case-insensitively and returns null for an unknown type name instead of
         * throwing.
         */
        public static Type fromString(String value) {
            Objects.requireNonNull(value);
            for(Type t : Type.values()) {
                if(t.value.equalsIgnoreCase(value)) return t;
            }
            return null;
        }
    }

    /**
     * Returns the text before the first ';' without trimming, so "attachment ; x=1" gives
     * "attachment ", which Type.fromString will not match.
     */
    public static String parseTypeFromHeaderValue(String headerValue) {
        Objects.requireNonNull(headerValue);
        int i = headerValue.indexOf(SEPARATOR);
        return (i != -1 ? headerValue.substring(0, i) : headerValue);
    }

    public static List<KeyValuePair> parsePropertyStringsFromHeaderValue(String headerValue) {
        Objects.requireNonNull(headerValue);
        List<KeyValuePair> result = new ArrayList<>();

        // Properties only exist after the first separator, so a value with no ';' has none, and
        // the type text is never scanned.
        int start = headerValue.indexOf(SEPARATOR);
        if (start < 0) return result;
        int l = headerValue.length();
        char[] breakChars = new char[] { SEPARATOR },
                breakKeyEncounteredChars = new char[] { SEPARATOR, '=' };

        int i = start + 1;
        while(i < l) {
            i = Text.firstIndexNotOfAny(headerValue, i, ' ');
            if (i == -1) break;

            char c = headerValue.charAt(i);
            if (c == SEPARATOR) { // Invalid empty pair "; <SEPARATOR>". Or just stray SEPARATOR
                i++;
                continue;
            }

            // Key start
            String key = null, value = null;
            // The key ends at the next ';' or '=', so in "attachment; size=10" the key is "size";
            // a key such as "hidden" followed by ';' or the end of the text keeps a null value.
            int endLoc = Text.firstIndexOfAny(headerValue, i, breakKeyEncounteredChars);
            if (endLoc == -1) endLoc = l; // Nothing encountered, pair is just equal to key.
            key = headerValue.substring(i, endLoc);
            i += key.length();

            // Now value.
            if (i < l && headerValue.charAt(i) == '=') { // Well we have our valid "=", defined value which can be null
                i++;

                i = Text.firstIndexNotOfAny(headerValue, i, ' ');
                if (i == -1) i = l; // Only spaces or nothing after "=", value stays null.
                if (i < l) { // Well just scan until defined.

                    // Text.readPotentiallyQuoted reads the value up to a break character, given
                    // the quote set; i then advances by the raw length read, surrounding quotes
                    // included.
                    value = Text.readPotentiallyQuoted(headerValue, i, Text.CHARS_QUOTES, breakChars, false);
                    int vl = value.length(); // New value not null. We advance i by its length
                    i += vl;

                    if (!value.isEmpty()) {
                        c = value.charAt(0);
                        // Strips one pair of matching quotes, so "\"my file.txt\"" becomes my
                        // file.txt; when the first and last characters differ, the value is left
                        // as read.
                        if (c == value.charAt(vl - 1) && Utils.contains(Text.CHARS_QUOTES, c)) {
                            value = value.substring(1, vl - 1);
                        }
                    }
                }
            }
            if (key != null && !key.isEmpty()) {
                result.add(new KeyValuePair(key, value != null ? value.trim() : value));
                // After a pair is added, i points at the character that ended it. This decrement
                // cancels the i++ below, so the next pass sees that character, and a ';' there is
                // then consumed by the separator branch.
                i--; // To prevent i++ from advancing prematurely.
            }

            i++; // Start of next pair will end up char after found ending
        }
        return result;
    }

    /**
     * With null or empty parts the result is just the type; for "attachment" and filename=a.txt it
     * is "attachment; filename=a.txt".
     */
    private static String buildFromParts(String type, List<KeyValuePair> parts) {
        int l = parts != null ? parts.size() : 0;
        String[] all = new String[1+l];
        all[0] = type;
        for(int i = 1; i < all.length; i++) {
            all[i] = parts.get(i-1).toString();
        }
        return String.join("; ", all);
    }

    public ContentDisposition(String headerValue) {
        super(RESPONSE_CONTENT_DISPOSITION, headerValue);
    }

    public ContentDisposition(Type type, List<KeyValuePair> properties) {
        super(RESPONSE_CONTENT_DISPOSITION, buildFromParts(Objects.requireNonNull(type).value, properties));
    }

    public ContentDisposition(Type type, KeyValuePair... properties) {
        this(type, Arrays.asList(properties));
    }

    public static ContentDisposition makeAttachment(String fileName) {
        return new ContentDisposition(
                Type.Attachment,
                new KeyValuePair("filename", Objects.requireNonNull(fileName))
        );
    }

    /**
     * Overwrites the inherited value field, which is the text that every getter parses.
     */
    private void setFromParts(String type, List<KeyValuePair> parts) {
        value = buildFromParts(type, parts);
    }

    public String getTypeString() {
        return parseTypeFromHeaderValue(value);
    }

    public Type getType() {
        return Type.fromString(getTypeString());
    }

    public List<KeyValuePair> getPropertyStrings() {
        return parsePropertyStringsFromHeaderValue(value);
    }

    public void setType(String value) {
        Objects.requireNonNull(value);
        setFromParts(value, getPropertyStrings());
    }

    public void setType(Type type) {
        setType(Objects.requireNonNull(type).value);
    }

    public void setProperty(String key, String value) {
        Objects.requireNonNull(key);
        key = key.trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Key must not be empty after trim");
        }

        String type = getTypeString();
        List<KeyValuePair> pairs = getPropertyStrings();
        // Walks backwards so removals do not shift indices still to be checked. Every
        // case-insensitive match is removed before the new pair is appended, so "Filename"
        // replaces an existing "filename".
        for(int i = pairs.size()-1; i >= 0; i--) {
            if(pairs.get(i).key.equalsIgnoreCase(key)) {
                pairs.remove(i);
            }
        }
        pairs.add(new KeyValuePair(key, value));
        setFromParts(type, pairs);
    }

    public static class KeyValuePair {
        public final String key, value;
        public KeyValuePair(String key, String value) {
            Objects.requireNonNull(key);
            key = key.trim();
            if (key.isEmpty()) {
                throw new IllegalArgumentException("Key cannot be empty after trim!");
            }
            this.key = key;
            this.value = value; // Null indicates pair is just a key string
        }

        /**
         * A space, ';' or quote character triggers quoting, so "my file" is written as
         * "\"my file\"", and the parser's quote stripping turns it back into my file.
         */
        private static String quoteIfSpaces(String value) {
            if (!value.contains(" ") && !value.contains(";") && !value.contains("\"") && !value.contains("'")) return value;
            return String.format("\"%s\"", value.replace("\\", "\\\\").replace("\"", "\\\""));
        }

        @Override
        public String toString() {
            if (value != null) {
                return String.format("%s=%s", key, quoteIfSpaces(value));
            } else {
                return key;
            }
        }
    }
}
