/*
 * Scans a byte range for frames using a set of IFrameParser instances and keeps no state between
 * calls. readFrames walks the range byte by byte. At each position it tries, in preamble-length
 * order, every parser whose minimal size and preamble fit. It decodes with the first parser that
 * succeeds and jumps past that frame. It reports the frames, where the first one began and where
 * the scan stopped, which StatefulFrameReader uses to trim its buffer.
 */
package nl.zendefen.core.parsing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;

public class StatelessFrameReader {
    private static final String logtag = "StatelessFrameReader";

    private final ArrayList<IFrameParser> parsers;

    public StatelessFrameReader(ArrayList<IFrameParser> frameParsers) {
        this.parsers = Objects.requireNonNull(frameParsers);

        if(this.parsers.isEmpty()) {
            throw new IllegalArgumentException("At least one frame parser must be supplied to the FrameReader!");
        }

        // Sorts the caller's list in place, longest preamble first. A null preamble counts as
        // length 0, so parsers without one are tried last, and at every position they reach.
        this.parsers.sort(new Comparator<IFrameParser>() {
            @Override
            public int compare(IFrameParser a, IFrameParser b) {
                byte[] pre_a = a.getPreamble();
                byte[] pre_b = b.getPreamble();
                int size_a = pre_a != null ? pre_a.length : 0;
                int size_b = pre_b != null ? pre_b.length : 0;

                return (size_b - size_a);
            }
        });
    }

    public int getNumParsers() {
        return this.parsers.size();
    }

    public IFrameParser[] getParsers() {
        IFrameParser[] arr = new IFrameParser[this.parsers.size()];
        return this.parsers.toArray(arr);
    }

    /**
     * Returns null when every parser has a null preamble; on ties the earliest parser in sorted
     * order is kept.
     */
    public IFrameParser getParserWithSmallestPreamble() {
        int smallest_preamble = Integer.MAX_VALUE;
        IFrameParser p = null;

        for(IFrameParser parser : this.parsers) {
            byte[] pre = parser.getPreamble();
            if(pre != null) {
                if (pre.length < smallest_preamble) {
                    p = parser;
                    smallest_preamble = pre.length;
                }
            }
        }
        return p;
    }

    /**
     * Its minimal size bounds the loop in readFrames, because with fewer remaining bytes no parser
     * can match.
     */
    public IFrameParser getParserWithSmallestPossibleFrame() {
        int smallest_frame_size = Integer.MAX_VALUE;
        IFrameParser p = null;

        for(IFrameParser parser : this.parsers) {
            int size = parser.getMinimalFrameSize();
            if(size < smallest_frame_size) {
                p = parser;
                smallest_frame_size = size;
            }
        }
        return p;
    }

    /**
     * Attempts to parse frames in the given byte buffer
     * @param buffer The byte buffer to scan for frames
     * @param startoffset The start offset to scan the buffer at
     * @param maxlen The maximum number of bytes to read. A negative maxlen can be used to read the entire buffer
     * @return The result holding the frames found in the buffer
     */
    public FrameReaderResult readFrames(byte[] buffer, int startoffset, int maxlen) {
        Objects.requireNonNull(buffer, "Cannot parse frames from null byte array!");

        // Exclusive end index: startoffset 5 on a 20-byte buffer gives 20 with maxlen -1 and gives
        // 15 with maxlen 10.
        int maxidx = startoffset + (maxlen < 0 ? buffer.length - startoffset : maxlen);
        if(maxidx > buffer.length) {
            throw new IllegalArgumentException("Startoffset and maxlen result in out-of-range index in array");
        }

        ArrayList<IFrame> found_frames = new ArrayList<>();
        int frame_start_offset = -1;
        int pos = startoffset;
        int smallest_frame_size = this.getParserWithSmallestPossibleFrame().getMinimalFrameSize();
        int available;

        try {
            readloop:
            while (pos < maxidx && (available = maxidx - pos) >= smallest_frame_size) {
                // Check preambles
                for (IFrameParser parser : this.parsers) {
                    // Skips parsers needing more bytes than remain, so decodeFrame always gets at
                    // least its minimal frame size.
                    if(parser.getMinimalFrameSize() > available) continue;

                    byte[] preamble = parser.getPreamble();
                    if (preamble != null) {
                        if (preamble.length > available) { // Buffer too small
                            continue;
                        }
                        boolean valid_preamble = true;
                        for (int i = 0; i < preamble.length; i++) {
                            if (buffer[pos + i] != preamble[i])
                                valid_preamble = false;
                        }
                        if (!valid_preamble) continue;
                    }

                    // IncompleteFrameException ends the whole scan with pos at the partial frame's
                    // start, so endOffset lets the caller keep those bytes. Any other exception is
                    // logged and the next parser is tried.
                    try {
                        IFrame frame = parser.decodeFrame(buffer, pos, available);
                        found_frames.add(frame);
                        if (frame_start_offset < 0) {
                            frame_start_offset = pos;
                        }
                        // Together with the increment at the loop end, this leaves pos on the
                        // first byte after the frame.
                        pos += frame.getFrameLengthBytes();
                        pos--; // Compensate for the increment below
                        break;
                    } catch (IncompleteFrameException e) {
                        // Not a (full) frame
                        break readloop;
                    } catch (Exception e) {
                        Logger.warning(logtag, "Got exception while parsing frame using " + parser.getClass().toString() + "! " + e.toString());
                    }
                }
                // Steps over noise one byte at a time. The loop also ends once fewer bytes than
                // the smallest frame remain; with maxidx 20 and size 6 it stops at pos 15.
                pos++;
            }
        } catch (Exception e) {
            // Returns the frames collected so far with the exception attached.
            return new FrameReaderResult(frame_start_offset, pos, found_frames.toArray(new IFrame[0]), e);
        }

        IFrame[] arr = new IFrame[found_frames.size()];
        found_frames.toArray(arr);
        return new FrameReaderResult(frame_start_offset, pos, arr, null);
    }

    /**
     * firstFrameOffset is -1 when no frame was found, and endOffset is the absolute index where
     * scanning stopped.
     */
    public class FrameReaderResult {
        public final int firstFrameOffset;
        public final int endOffset;
        public final IFrame[] frames;
        public Exception exception;

        FrameReaderResult(int firstFrameOffset, int endOffset, IFrame[] frames, Exception exception) {
            this.firstFrameOffset = firstFrameOffset;
            this.endOffset = endOffset;
            this.frames = frames;
            this.exception = exception;
        }
    }
}
