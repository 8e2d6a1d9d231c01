/*
 * Formats a byte array as a hex dump, one string per row. Each row has an optional 16-digit hex
 * offset, the row's bytes as space-separated uppercase hex pairs, and an optional column of
 * printable ASCII. An Options object owned by the writer decides which columns appear, how many
 * bytes make a row, and whether the running start offset advances after each dump. getNumRows and
 * getMaxRowLength derive the row count and the widest row from those options, and getHexStrings
 * fills one reused char buffer per row. Because startOffset persists between calls, consecutive
 * dumps show continuous offsets when auto-increment is on.
 */
package nl.zendefen.core.utils;

import java.util.Objects;

/**
 * Supports writing binary data as multiple lines of textual hexadecimal information.
 */
public class HexAsciiWriter
{
    /**
     * Hex-writer options as a normal, non-static class.
     */
    public static class Options
    {
        /**
         * By default a row holds 16 bytes and shows both the offset and ASCII columns, with
         * auto-increment on. The writer reads these fields directly on every call, so a change
         * applies to the next dump.
         */
        private boolean includeOffset = true;
        private boolean autoIncOffset = true;
        private boolean enableTextView = true;
        private int bytesPerRow = 16;

        /**
         * Determines whether the hexadecimal start offset of each row will be
         * written at the left of the row.
         * @return Whether the offset part of the line will be active.
         */
        public boolean getIncludeOffset()
        {
            return includeOffset;
        }

        /**
         * Sets whether the hexadecimal start offset of each row will be
         * written at the left of the row.
         * @param val Whether the offset part of the line will be active.
         */
        public void setIncludeOffset(boolean val)
        {
            includeOffset = val;
        }

        /**
         * Determines whether the writer will increase its start offset by the number
         * of bytes dumped after each call to {@code getHexStrings}.
         * @return Whether the start offset is increased automatically.
         */
        public boolean getAutoIncrementOffset()
        {
            return autoIncOffset;
        }

        /**
         * Sets whether the writer will increase its start offset by the number
         * of bytes dumped after each call to {@code getHexStrings}.
         * @param val Whether the start offset is increased automatically.
         */
        public void setAutoIncrementOffset(boolean val)
        {
            autoIncOffset = val;
        }

        /**
         * Determines whether the ASCII-text representation of the current row of
         * hexadecimal data will be drawn at the right of the current line (i.e.
         * the part of the line that has the same character width as one row of
         * hex-encoeded bytes).
         * @return Whether the ASCII-view part of the line will be active.
         */
        public boolean getEnableTextView()
        {
            return enableTextView;
        }

        /**
         * Sets whether the ASCII-text representation of the current row of
         * hexadecimal data will be drawn at the right of the current line (i.e.
         * the part of the line that has the same character width as one row of
         * hex-encoeded bytes).
         * @param val Whether the ASCII-view part of the line will be active.
         */
        public void setEnableTextView(boolean val)
        {
            enableTextView = val;
        }

        public int getBytesPerRow()
        {
            return bytesPerRow;
        }

        public void setBytesPerRow(int val)
        {
            // Rejecting zero protects the division in getNumRows and the row stride used in
            // getHexStrings.
            if (val <= 0)
                throw new IllegalArgumentException("Bytes per row must be greater than zero!");

            bytesPerRow = val;
        }
    }

    // These are the options for the writer
    private final Options options;

    // The absolute start of the buffer. Advanced by #getHexStrings when
    // auto-incrementing the offset is enabled
    private long startOffset = 0L;

    /**
     * Gets the hex-writer options. These options will determine how the
     * output will be formatted. For example, the writer can be instructed to
     * include or exclude the start offset on each row, or even to provide
     * an ASCII text representation of the binary data written.
     * @return The binary dump's options.
     */
    public Options getOptions()
    {
        return options;
    }

    /**
     * Using the option's specified number of bytes per row, this function calculates
     * the number of rows that will be needed for the specified number of buffer-bytes.
     * @param bufferLen the buffer length in bytes
     * @return The number of string rows needed for the specified buffer length.
     */
    public int getNumRows(int bufferLen)
    {
        // This is ceiling division: 33 bytes at 16 per row gives 2 full rows plus a remainder of
        // 1, so 3 rows.
        if (bufferLen <= 0)
            return 0;

        int res = bufferLen / options.bytesPerRow;
        if (((bufferLen % options.bytesPerRow) != 0))
            ++res;
        return res;
    }

    // package-private: don't want end users to call this, but would like to be able to test this
    int getMaxRowLength()
    {
        // With the default options this is 17 + 32 + 15 = 64 characters, plus 17 for the ASCII
        // column, 81 in all. Only the last row can be shorter, which is why each row is cut at
        // pos.
        int len = (options.includeOffset ? 17 : 0) + //2 * 8 for offset, i.e. 16 chars, plus separator +1
                (options.bytesPerRow * 2) + //2 chars for 1 hex number
                (options.bytesPerRow - 1); //space between hex numbers
        if (options.enableTextView)
            len += options.bytesPerRow + 1; //plus leading space, no space between bytes
        return len;
    }

    /**
     * Constructs the hex-representation of the binary data found in the specified buffer. This function
     * will treat the buffer's content as binary data. To convert a String to its binary UTF-8 representation,
     * use code such as {@code myString.getBytes(StandardCharsets.UTF_8);}. The number of rows of string
     * data returned will be {@code NumBytes / BytesPerRow} (rounded up if there are bytes left).
     * @param buffer the buffer that holds the binary information
     * @return The string representation of the binary data. A single string element in the array
     * represents  one row of data, regardless of the number of lines in the log that it spans.
     */
    public String[] getHexStrings(byte[] buffer)
    {
        Objects.requireNonNull(buffer);

        // Returning early also leaves startOffset unchanged for an empty input.
        if (buffer.length == 0)
            return new String[0];

        int numRows = getNumRows(buffer.length);
        int rowLen = getMaxRowLength();

        String[] rows = new String[numRows];
        // The buffer is sized for a full row and reused for every row. Each row overwrites it from
        // index 0 and copies only the first pos characters, so a shorter last row never carries
        // stale characters.
        char[] arr = new char[rowLen];
        for (int row=0; row<numRows; ++row)
        {
            int pos = 0;
            if (options.includeOffset)
            {
                // The offset shown is the running start plus the row's byte position. For example,
                // a start of 0x100 and row 2 at 16 bytes per row shows 0x120.
                long offset = startOffset + (options.bytesPerRow * row);
                // Write the 16-digit hex offset before the data part
                int j=0;
                for (; j<16; ++j)
                    arr[j] = Hex.hexChar((byte) (((offset << (j * 4)) & 0xF000000000000000L) >>> 60));

                arr[j++] = ' ';
                pos = j;
            }

            // start position in the buffer at the current row's beginning
            int bufferPos = options.bytesPerRow * row;

            // determine how many bytes from the buffer are available for the current row. This will
            // only differ from BytesPerRow for the very last row, and only if there is "leftover"
            // data from the buffer.
            int rowBytes = options.bytesPerRow;
            // Only the last row can be short: 20 bytes at 16 per row leave 4 bytes for row 1.
            if (rowBytes > (buffer.length - bufferPos))
                rowBytes = buffer.length - bufferPos;

            // Write hex byte string parts
            for (int i = 0; i<rowBytes; ++i)
            {
                // Spaces go only between pairs, matching the bytesPerRow - 1 separators counted in
                // getMaxRowLength.
                if (i > 0)
                    arr[pos++] = ' ';

                byte b = buffer[bufferPos++];
                // b & 0xF0 promotes the byte to an int and masks it to 0..240, so the shift yields
                // 0..15 even for negative bytes, which hexChar requires.
                arr[pos++] = Hex.hexChar((byte)((b & 0xF0) >> 4));
                arr[pos++] = Hex.hexChar((byte)(b & 0x0F));
            }

            if (options.enableTextView)
            {
                // Add some whitespace between the hex bytes and the ASCII characters
                arr[pos++] = ' ';

                for (int j = 0; j < rowBytes; ++j)
                {
                    // The row start is recomputed here because the hex loop has already advanced
                    // bufferPos past this row.
                    byte b = buffer[(options.bytesPerRow * row) + j];
                    // Only bytes 0x21 through 0x7E appear as themselves. Spaces, control
                    // characters and all negative (high) bytes print as '?'.
                    arr[pos++] = ((b >= 0x21) && (b < 0x7F)) ? (char) b : '?';
                }
            }

            rows[row] = new String(arr, 0, pos);
        }

        // The offset advances by the whole array length, so the next dump's first row continues
        // right after this dump's last byte.
        if (options.autoIncOffset)
            startOffset += buffer.length;

        return rows;
    }

    /**
     * Creates a new writer for dumping binary data, with a user-specified offset
     * at which binary data should start.
     * @param startOffset the absolute start offset to be written at the left of
     *                    each row of hexadecimal data (if the option for writing
     *                    hex offsets ins enabled).
     */
    public HexAsciiWriter(long startOffset)
    {
        options = new Options();
        // A negative start offset is refused; the no-argument constructor starts at zero.
        if (startOffset < 0)
            throw new IllegalArgumentException("Start offset may not be smaller than zero!");
        this.startOffset = startOffset;
    }

    /**
     * Creates a new writer with an internal address pointer that starts at address zero. The
     * address pointer is used to write the offsets at the left of each hex row of data.
     */
    public HexAsciiWriter()
    {
        this(0L);
    }
}
