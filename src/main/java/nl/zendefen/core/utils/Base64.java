/*
 * Base64-encodes strings (as their UTF-8 bytes), byte buffers and byte array slices, and decodes
 * Base64 strings back to bytes. The string and ByteBuffer overloads both reduce their input to an
 * array, an offset and a length. They then hand these to the encode(byte[], int, int) method,
 * which, like decode, is declared native and implemented outside Java.
 */
package nl.zendefen.core.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Some extra utility functions for Base64 encoding/decoding of byte arrays,
 * ByteBuffers and Strings.
 */
public class Base64
{
    public static final String logtag = "Base64";

    /**
     * Dumb constructor; this class should not be instantiated.
     */
    private Base64()
    {}

    /**
     * Base64-encodes the UTF-8 version of the specified string.
     * @param s the string to be encoded.
     * @return The Base64-encoded string.
     */
    public static String encode(String s)
    {
        // requireNonNull throws a NullPointerException for a null string before any conversion. An
        // empty string yields a zero-length array, so encode is called with a length of 0.
        byte[] utf8bytes = Objects.requireNonNull(s).getBytes(StandardCharsets.UTF_8);
        return encode(utf8bytes, 0, utf8bytes.length);
    }

    /**
     * Base64-encodes {@code length} bytes from the specified ByteBuffer, starting at its
     * position. If the buffer has a backing array, its position will be left untouched;
     * otherwise the data is copied to heap memory and the position is advanced by
     * {@code length}.
     * @param buffer the byte buffer to be encoded. May not be {@code null}.
     * @param length the number of bytes to encode. Note that this value starts at the
     *               buffer's {@code position} and the {@code position} is therefore
     *               <b>not</b> added to it.
     * @return The Base64-encoded string.
     */
    public static String encode(ByteBuffer buffer, int length)
    {
        byte[] bytes;
        int offset;

        // A heap buffer's backing array is used in place, so its position is only read. A direct
        // buffer has no accessible array, so its bytes are copied out first.
        if (Objects.requireNonNull(buffer).hasArray())
        {
            bytes = buffer.array();
            offset = buffer.arrayOffset() + buffer.position();
        }
        else
        {
            // alas, we have to copy to the heap...
            bytes = new byte[length];
            offset = 0;
            // get(byte[]) reads exactly length bytes and advances the position by that amount. It
            // throws BufferUnderflowException if fewer than length bytes remain.
            buffer.get(bytes);
        }

        // Both branches leave bytes, offset and length describing the same range, so the native
        // encoder never needs to know which kind of buffer it came from.
        return Base64.encode(bytes, offset, length);
    }

    /**
     * Base64-encodes {@code length} bytes of the specified byte array, starting at
     * the specified offset.
     * @param buffer the array to be encoded. May not be {@code null}.
     * @param offset the number of bytes to skip in the input data before encoding.
     * @param length the number of bytes to encode.
     * @return The Base64-encoded string.
     */
    public native static String encode(byte[] buffer, int offset, int length);

    public native static byte[] decode(String s);
}
