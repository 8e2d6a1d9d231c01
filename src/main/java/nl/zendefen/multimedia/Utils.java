/*
 * Converts a ByteBuffer to a byte array. A buffer with a backing array returns that array itself,
 * uncopied, ignoring position and limit; any other buffer is copied in full, from index 0 to
 * capacity.
 */
package nl.zendefen.multimedia;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

@SuppressWarnings("unused")
public class Utils {

    private Utils() {}

    public static byte[] byteBufferToArray(ByteBuffer buffer) {
        if (Objects.requireNonNull(buffer).hasArray()) {
            return buffer.array();
        } else {
            byte[] ret = new byte[buffer.capacity()];
            // read through a view so the position, limit and mark of the buffer stay untouched
            ByteBuffer view = buffer.duplicate();
            ((Buffer) view).clear();
            view.get(ret);
            return ret;
        }
    }

}
