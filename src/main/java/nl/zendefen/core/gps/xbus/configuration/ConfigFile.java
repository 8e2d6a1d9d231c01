/*
 * Turns configuration text of "key=type:data" lines into typed entries and then serves them back
 * filtered by kind. fromText and fromFile apply the same line rules: trim, skip blanks and lines
 * starting with ';', and hand each remaining line to ConfigFileEntry.fromLine, which returns a
 * binary or string subclass. The entries keep file order, and getBinaryEntries and
 * getStringEntries pick them out by runtime class. Any line that fromLine rejects throws, so no
 * partial ConfigFile is ever returned.
 */
package nl.zendefen.core.gps.xbus.configuration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class ConfigFile {
    /**
     * Set once by the constructor and returned as-is by getEntries, so changes made through that
     * list also show up in the filtered getters.
     */
    private List<ConfigFileEntry> entries;

    public ConfigFile(List<ConfigFileEntry> entries) {
        this.entries = Objects.requireNonNull(entries);
    }

    /**
     * Splits on "\n" only; the trim then drops a trailing "\r" and any leading spaces, so a line
     * such as "  ; note" still counts as a comment.
     */
    public static ConfigFile fromText(String text) {
        ArrayList<ConfigFileEntry> entries = new ArrayList<>();

        String[] lines = text.split("\n");

        for (String line : lines) {
            line = line.trim();
            /*
             * Text files can contain comments.
             * These start with a ';'
             */
            if (line.isEmpty()) continue;
            if (line.startsWith(";")) continue;

            ConfigFileEntry entry = ConfigFileEntry.fromLine(line);
            entries.add(entry);
        }

        return new ConfigFile(entries);
    }

    /**
     * Follows the same rules as fromText, but reads the file through FileReader with the platform
     * default charset and logs every raw line at debug level before trimming it.
     */
    public static ConfigFile fromFile(String filepath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filepath));
        ArrayList<ConfigFileEntry> entries = new ArrayList<>();
        /*
         * Read the lines from the file, process them & add to
         * the entries list.
         */
        reader.lines().forEach( line -> {
            /*
             * Process a single line from the XSA file.
             */
            Logger.debug("XSA", "Processing XSA file line " + line);

            line = line.trim();
            /* skip whitespace and empty lines. */
            if (line.isEmpty()) return;
            /*
             * The XSA file format allows for comment lines.
             * These lines are marked with a ";" at the beginning.
             * Skip these if found.
             */
            if (line.startsWith(";")) return;
            /*
             * Now that we know the line is not empty or a comment line,
             * process the entry.
             */
            ConfigFileEntry entry = ConfigFileEntry.fromLine(line);

            /*
             * Add the entry to the list.
             */
            entries.add( entry );
        });
        /*
         * Close the reader.
         */
        reader.close();
        return new ConfigFile(entries);
    }

    public List<ConfigFileEntry> getEntries() {
        return entries;
    }

    /**
     * Builds a new array each call, in file order and empty when no binary entries exist, so
     * callers can modify it without touching the stored list.
     */
    public ConfigFileBinaryEntry[] getBinaryEntries() {
        ArrayList<ConfigFileBinaryEntry> binaryEntries =
                new ArrayList<>();
        for (ConfigFileEntry entry : entries) {
            /*
             * If the entry is not a binary entry,
             * skip it.
             */
            if (!(entry instanceof ConfigFileBinaryEntry)) continue;
            /*
             * Add the binary entry to the list.
             */
            binaryEntries.add( (ConfigFileBinaryEntry) entry );
        }
        /*
         * Create an array of the appropriate size.
         */
        ConfigFileBinaryEntry[] result = new ConfigFileBinaryEntry[binaryEntries.size()];
        /*
         * Convert the ArrayList and return it as array.
         */
        binaryEntries.toArray(result);
        return result;
    }

    /**
     * Selects entries the same way as getBinaryEntries but keeps ConfigFileStringEntry instances.
     */
    public ConfigFileStringEntry[] getStringEntries() {
        ArrayList<ConfigFileStringEntry> stringEntries =
                new ArrayList<>();
        for (ConfigFileEntry entry : entries) {
            /*
             * If the entry is not a String entry,
             * skip it.
             */
            if (!(entry instanceof ConfigFileStringEntry)) continue;
            /*
             * Add the string entry to the list.
             */
            stringEntries.add( (ConfigFileStringEntry) entry );
        }
        /*
         * Create an array of the appropriate size.
         */
        ConfigFileStringEntry[] result = new ConfigFileStringEntry[stringEntries.size()];
        /*
         * Convert the ArrayList and return it as array.
         */
        stringEntries.toArray(result);
        return result;
    }
}
