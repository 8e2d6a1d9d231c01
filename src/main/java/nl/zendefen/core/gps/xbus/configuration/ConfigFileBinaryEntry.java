/*
 * Represents a config entry whose data reads "N:<count>:<hex>", for example "N:3:0A0B0C". The
 * constructor checks that the hex text is exactly twice the byte count, and getBytes decodes that
 * text with Hex.decodeHex.
 */
package nl.zendefen.core.gps.xbus.configuration;

import nl.zendefen.core.utils.Hex;

public class ConfigFileBinaryEntry
        extends ConfigFileEntry {

    public ConfigFileBinaryEntry(ConfigFileEntry entry) {
        super(entry);
        // The type check runs outside the try, so a non-binary entry fails with this message
        // instead of the wrapped one.
        if (getType() != EntryType.Binary) {
            throw new IllegalArgumentException("The given config file entry is not a binary entry!");
        }
        /*
         * Do some sanity checking.
         */
        try {
            int bytecount = getByteCount();
            /*
             * Two ASCII chars correspond to 1 byte.
             */
            if ((2*bytecount) != getDataText().length()) throw new IllegalArgumentException("XSA binary entry " + entry.key + " has byte count " + bytecount + " that does not match length of data!");
        } catch (Exception e) {
            // Every failure inside the try is rethrown as one IllegalArgumentException carrying
            // the cause, including the count mismatch just thrown and a substring error from a
            // missing second ':'. Example: "N:3:0A0B0C" passes (6 == 2*3), while "N:3:0A0B" fails
            // (4 != 6).
            throw new IllegalArgumentException("Could not parse XSA binary entry " + entry.toString() + "! " + e, e);
        }
    }

    private String getByteCountText() {
        /*
         * Get the index of the first ':' char
         */
        int sep1 = data.indexOf(':');
        /*
         * Get the index of the next ':' char
         */
        int sep2 = data.indexOf(':', sep1+1);

        return data.substring(sep1+1,sep2);
    }

    private String getDataText() {
        /*
         * Get the index of the first ':' char
         */
        int sep1 = data.indexOf(':');
        /*
         * Get the index of the next ':' char
         */
        int sep2 = data.indexOf(':', sep1+1);

        // Takes everything after the second ':', so any further colons stay in the hex text.
        return data.substring(sep2+1);
    }

    public int getByteCount() {
        return Integer.parseInt(getByteCountText());
    }

    /**
     * Get the contents of the entry as byte array.
     */
    public byte[] getBytes() {
        /*
         * The number of bytes is specified in the entry.
         * Each hex character pair represents a single byte.
         *
         * Parse the byte count; this fails if the field is malformed.
         */
        getByteCount();

        return Hex.decodeHex(getDataText());
    }
}
