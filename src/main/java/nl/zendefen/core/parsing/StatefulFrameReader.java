/*
 * Accumulates bytes from repeated submissions and extracts complete frames from them through a
 * StatelessFrameReader, keeping the unconsumed bytes between calls. submitBuffer appends to the
 * internal array. readFrames first skips noise up to the earliest known preamble, then lets the
 * stateless reader decode from there. It then trims the array at the offset where decoding
 * stopped, so a frame split across submissions is completed by a later call. Noise without any
 * preamble is dropped. A null array and an empty array both mean nothing is buffered.
 */
package nl.zendefen.core.parsing;

import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class StatefulFrameReader {
    private static final String logtag = "StatefulFrameReader";

    private byte[] bytes;
    /**
     * Index in bytes where the next scan begins; it moves past noise when a preamble is found and
     * returns to 0 whenever frames are consumed.
     */
    private int startOffset = 0;
    private StatelessFrameReader internal_reader;

    public StatefulFrameReader(StatelessFrameReader reader) {
        this.internal_reader = Objects.requireNonNull(reader, "A stateless framereader instance is required by the stateful framereader!");
    }

    public void submitBuffer(byte[] buffer, int startoffset, int maxlen) {
        Objects.requireNonNull(buffer, "Cannot submit null byte buffer to StatefulFrameReader!");

        // A zero length returns at once, before the range checks run.
        if(maxlen == 0) { return; }

        if(maxlen < 0) {
            throw new IllegalArgumentException("Length must be greater than zero!");
        }

        if((buffer.length - startoffset) < maxlen) {
            throw new IllegalArgumentException("Buffer size insufficient!");
        }

        if(this.bytes == null) {
            this.bytes = new byte[0];
        }

        // Grows by copying into a new array, so the caller's buffer is not retained; 10 buffered
        // bytes plus maxlen 4 give 14.
        byte[] oldbuffer = this.bytes;
        byte[] newbuffer = new byte[oldbuffer.length + maxlen];

        System.arraycopy(oldbuffer, 0, newbuffer, 0, oldbuffer.length);
        System.arraycopy(buffer, startoffset, newbuffer, oldbuffer.length, maxlen);

        this.bytes = newbuffer;
    }

    public void submitBuffer(byte[] buffer) {
        if(buffer == null) {
            throw new IllegalArgumentException("Cannot submit nullptr buffer to StatefulFrameReader");
        }
        if(buffer.length == 0) {
            Logger.warning(logtag, "Empty buffer submitted to StatefulFrameReader");
            return;
        }
        submitBuffer(Objects.requireNonNull(buffer), 0, buffer.length);
    }

    public IFrame[] readFrames() {
        if(this.bytes == null || this.bytes.length == 0) {
            return new IFrame[0];
        }

        IFrameParser[] parsers = this.internal_reader.getParsers();
        int pos = this.startOffset;
        int matchedParserIndex = -1; // -1 :: noise has been found up until this byte so far, >=0 :: frame has been found
        // Scan the bytes until a frame preamble (non-null!) has been found
        while(pos < this.bytes.length) {
            int scan_size = this.bytes.length - pos;
            boolean found_frame = false;
            // Parsers arrive sorted by descending preamble length, so the longest matching
            // preamble wins at a position. Parsers with a null preamble never stop this scan.
            for (int i = 0; i < parsers.length; i++) {
                byte[] preamble = parsers[i].getPreamble();
                if (preamble != null) {
                    if (preamble.length > scan_size) {
                        continue;
                    }
                    found_frame = true;
                    for (int j = 0; j < preamble.length; j++) {
                        if (this.bytes[pos + j] != preamble[j]) {
                            found_frame = false;
                            break;
                        }
                    }
                    if (found_frame) {
                        matchedParserIndex = i;
                        break;
                    }
                }
            }
            if(found_frame) break;
            pos++;
        }
        // If no preamble is found anywhere, startOffset stays put and the whole remainder is still
        // handed to the stateless reader.
        if(matchedParserIndex >= 0) {
            this.startOffset = pos;
        }

        StatelessFrameReader.FrameReaderResult result = this.internal_reader.readFrames(this.bytes, this.startOffset, this.bytes.length - this.startOffset);

        if(result.firstFrameOffset > 0) {
            if(result.firstFrameOffset != this.startOffset) {
                Logger.debug(logtag, "Internal frame parser skipped " + result.firstFrameOffset + " at the beginning of the buffer!");
            }
        }

        if(result.frames.length > 0) {
            // Keeps the tail from endOffset on, which may hold a partial frame; 20 bytes with
            // endOffset 12 leave an 8-byte array. When no frames came out, the array is kept
            // whole, unless it is all noise (below).
            if ((result.endOffset > 0) && (result.endOffset < this.bytes.length)) {
                int new_buffer_size = this.bytes.length - result.endOffset;
                byte[] new_buffer = new byte[new_buffer_size];
                System.arraycopy(this.bytes, result.endOffset, new_buffer, 0, new_buffer_size);
                this.bytes = new_buffer;
            } else {
                // All bytes used, clear reader
                this.bytes = null;
            }
            this.startOffset = 0;
        } else if (matchedParserIndex < 0 && parsers[parsers.length - 1].getPreamble() != null) {
            // Noise only, and every parser needs a preamble: just the last bytes, too few to hold
            // the longest preamble, may still begin one, so the noise before them is dropped.
            int keep = Math.min(this.bytes.length, parsers[0].getPreamble().length - 1);
            this.bytes = Arrays.copyOfRange(this.bytes, this.bytes.length - keep, this.bytes.length);
            this.startOffset = 0;
        }

        return result.frames;
    }

    public void reset() {
        this.bytes = new byte[0];
        this.startOffset = 0;
    }

    public long getCurrentBufferSize() {
        if(this.bytes == null) return 0;
        return this.bytes.length;
    }
}
