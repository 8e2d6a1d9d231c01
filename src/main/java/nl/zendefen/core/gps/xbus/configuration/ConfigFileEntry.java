/*
 * Stores one "key=data" line, where data starts with a type code followed by ':'. fromLine splits
 * the line, reads the code through getType, and wraps the entry in the matching subclass;
 * EntryType maps the code strings to types.
 */
package nl.zendefen.core.gps.xbus.configuration;

import java.util.Objects;

public class ConfigFileEntry {
    public final String key;
    public final String data;

    public ConfigFileEntry(String key, String data) {
        this.key = Objects.requireNonNull(key);
        this.data = Objects.requireNonNull(data);
    }

    /**
     * Subclasses call this to rewrap an entry that fromLine has already parsed.
     */
    public ConfigFileEntry(ConfigFileEntry src) {
        if (src == null) {
            throw new NullPointerException("Src may not be null!");
        }

        this.key = src.key;
        this.data = src.data;
    }

    /**
     * Example: "S:hello" gives the code "S", which is Text. Data with no ':' makes substring(0,
     * -1) throw StringIndexOutOfBoundsException, and an unknown code makes fromString throw
     * IllegalArgumentException.
     */
    public EntryType getType() {
        /*
         * The datatype is specified as single char prefix of the data field.
         * Get the index of the first : in data.
         */
        int seperatorIndex = data.indexOf(':');
        /*
         * Get the substring up to the (excluding) seperatorIndex to get the
         * datatype code string.
         */
        String datatypecode = data.substring(0,seperatorIndex);
        /*
         * Return the EntryType corresponding to the datatypecode.
         */
        return EntryType.fromString(datatypecode);
    }

    /**
     * Splits at the first '=', so the data may itself contain '='. A result of sepIdx <= 0 rejects
     * both a missing '=' and an empty key. Spaces around '=' are kept, so "a = S:x" gives data "
     * S:x", and the code " S" then matches no type.
     */
    public static ConfigFileEntry fromLine(String line) {
        line = Objects.requireNonNull(line).trim();
        if (line.startsWith(";")) {
            throw new IllegalArgumentException("Cannot parse ConfigFileEntry from comment!");
        }

        /*
         * Get the index of the '=' seperator char.
         */
        int sepIdx = line.indexOf('=');
        if (sepIdx <= 0) {
            throw new IllegalArgumentException("Got line without separator!");
        }

        ConfigFileEntry entry = new ConfigFileEntry(
                line.substring(0,sepIdx),
                line.substring(sepIdx+1)
        );

        /*
         * See what type this entry is.
         */
        EntryType type = entry.getType();
        /*
         * Return a more specific entry for this type
         */
        switch(type) {
            case Binary: {
                /*
                 * Return a object representing a raw XBusMessage defined
                 * as binary.
                 */
                return new ConfigFileBinaryEntry(entry);
                }
            // Both EntryType values are handled here, so the plain entry below is returned only
            // for a type that has no case.
            case Text: {
                /*
                 * Return a object representing a string entry as they come
                 * up a couple times in xsa file.
                 */
                return new ConfigFileStringEntry(entry);
                }
        }

        /*
         * Default to returning a plain ConfigFileEntry for any other type.
         */
        return entry;
    }

    public String toString() {
        return key + "=" + data;
    }

    public enum EntryType {
        Binary("N"),
        Text("S");

        public final String value;

        EntryType(String v) {
            this.value = v;
        }

        /**
         * Matches exactly and case-sensitively: "N" gives Binary and "S" gives Text.
         */
        public static EntryType fromString(String v) {
            for (EntryType et : EntryType.values()) {
                if (et.value.equals(v)) return et;
            }
            throw new IllegalArgumentException("Invalid entry type string!");
        }
    }
}
