/*
 * Holds an ordered list of u-blox hex commands, each optionally paired with a description, and
 * converts it to and from text. parse treats a line starting with b562 (once spaces are removed)
 * as a command, and takes the last non-blank other line before it as that command's description.
 * writeToFile emits each description line followed by its command in hex, in insertion order.
 */
package nl.zendefen.core.gps.ubx.configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.utils.Hex;

/**
 * Object representation of a hex commands file. This type of file is
 * used to store ublox hex commands, each optionally preceded by a
 * description line.
 */
public class HexCommandsFile {

    /**
     * Individual hex commands file entry.
     */
    public static class Entry {
        public final byte[] command_data;
        public final String description;

        /**
         * command_data is required and description may be null. The array is stored as given, not
         * copied.
         */
        public Entry(byte[] command_data, String description) {
            this.description = description;
            this.command_data = Objects.requireNonNull(command_data);
        }

        public Entry(byte[] command_data) {
            this(command_data, null);
        }
    }

    private final List<Entry> entries;

    /**
     * Constructs an empty, in-memory hex commands file.
     */
    public HexCommandsFile() {
        this.entries = new ArrayList<>();
    }

    /**
     * Constructs an in-memory hex commands file from in-memory entries.
     * 
     * @param entries
     *            The entries of this file. Will be copied.
     */
    public HexCommandsFile(Entry[] entries) {
        // The array is copied into a new list, so later changes to the array don't affect this
        // file, but the Entry objects themselves are shared.
        this.entries = new ArrayList<>(Arrays.asList(Objects.requireNonNull(entries)));
    }

    /**
     * Attempts to parse a reader object to an in-memory hex commands file.
     */
    public static HexCommandsFile parse(BufferedReader reader) throws IOException {
        Objects.requireNonNull(reader);
        String line;
        // Holds the most recent description line until a command claims it. A later description
        // before any command replaces it, and one still pending at end of input is dropped.
        String pending_description = null;
        HexCommandsFile file = new HexCommandsFile();

        while ((line = reader.readLine()) != null) {
            // Spaces are stripped and letters lowercased, so "B5 62 06 8A" becomes "b562068a"
            // before the prefix test and hex decoding.
            String normalized = line.trim().replace(" ", "").toLowerCase(Locale.ENGLISH);
            if (normalized.startsWith("b562")) {
                byte[] command_data = Hex.decodeHex(normalized);
                Entry entry = new Entry(command_data, pending_description);
                pending_description = null;
                file.entries.add(entry);
            } else if (!normalized.isEmpty()) {
                // This could be a description line
                pending_description = line;
            }
        }
        return file;
    }

    /**
     * Adds an entry to this hex commands file.
     */
    public void addEntry(Entry entry) {
        this.entries.add(Objects.requireNonNull(entry));
    }

    /**
     * Adds an entry to this hex commands file.
     */
    public void addEntry(byte[] command_data, String description) {
        this.addEntry(new Entry(command_data, description));
    }

    public void writeToFile(Writer writer) throws IOException {
        Objects.requireNonNull(writer);
        for (Entry entry : entries) {
            // Null or empty descriptions write no line, so parse reads such an entry back with a
            // null description.
            if (entry.description != null && !entry.description.isEmpty()) {
                writer.write(entry.description + "\n");
            }
            writer.write(Hex.bytesToHex(entry.command_data) + "\n");
        }
    }

    /**
     * Gets the entries contained in this hex commands file.
     */
    public List<Entry> getEntries() {
        // Returns the live list, so changes made through it alter this file.
        return entries;
    }

}
