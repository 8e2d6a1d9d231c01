/*
 * Converts between Java's signed primitives and little- or big-endian byte sequences in arrays,
 * and copies ByteBuffer contents into arrays. Every reader first widens each byte to its unsigned
 * value through readUInt8, then shifts the bytes into place and ORs them together. The float
 * readers are built on the 32-bit little-endian readers. Each reader and encoder checks how many
 * bytes are left after offset before touching the array, and throws IllegalArgumentException when
 * too few remain. The class holds no state.
 */
package nl.zendefen.core.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * A few static utility functions for dealing with endianness and
 * binary data encoding/decoding.
 */
public class Binary
{
    // dumb constructor; this class's functions are all static
    private Binary() {}

    // Reads an unsigned 8-bit number from a Java byte.
    public static short readUInt8(byte b)
    {
        // A negative Java byte holds a value from 128 to 255 in two's complement, so adding 0x100
        // restores it. For example, (byte)0xF0 is -16, and -16 + 256 = 240.
        return (b < 0) ?
                (short)((int)b + 0x100) :
                (short)b;
    }
    
    /**
     * Reads an unsigned 16-bit number with little-endian byte ordering from the specified byte array.
     * @param data the byte array from which to read the two bytes that make up the unsigned value.
     * @param offset the offset within the byte array at which the two byte number starts.
     * @return The read unsigned 16-bit number.
     */
    public static int readUInt16LE(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        // For example, a 5-byte array with offset 4 leaves only 1 byte, so the read is refused.
        if (data.length - offset < 2)
            throw new IllegalArgumentException("Cannot read 2 bytes for a LE uint16 from the specified offset within the array!");

        // The low byte comes first: the bytes {0x34, 0x12} give 0x34 | 0x1200 = 0x1234 (4660). The
        // result always lies in 0..65535.
        return readUInt8(data[offset]) | (readUInt8(data[offset + 1]) << 8);
    }
    
    /**
     * Reads an unsigned 16-bit number with big-endian byte ordering from the specified byte array.
     * @param data the byte array from which to read the two bytes that make up the unsigned value.
     * @param offset the offset within the byte array at which the two byte number starts.
     * @return The read unsigned 16-bit number.
     */
    public static int readUInt16BE(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        if (data.length - offset < 2)
            throw new IllegalArgumentException("Cannot read 2 bytes for a BE uint16 from the specified offset within the array!");

        // Here the byte at offset is the high byte, so {0x12, 0x34} also gives 0x1234.
        return readUInt8(data[offset + 1]) | (readUInt8(data[offset]) << 8);
    }

    /**
     * Reads an signed 16-bit number with little-endian byte ordering from the specified byte array.
     * @param data the byte array from which to read the two bytes that make up the signed value.
     * @param offset the offset within the byte array at which the two byte number starts.
     * @return The read signed 16-bit number.
     */
    public static short readInt16LE(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        if (data.length - offset < 2)
            throw new IllegalArgumentException("Canot read 2 bytes for a LE int16 from the specified offset within the array!");

        // The high byte is used as a signed value, so its sign extends through the shift, and the
        // short cast keeps the result in -32768..32767. For example, {0xFE, 0xFF} gives 0xFFFE,
        // which casts to -2.
        return (short)(readUInt8(data[offset]) | (data[offset + 1] << 8));
    }

    /**
     * Reads a signed 32-bit number with little-endian byte ordering from the specified byte array.
     * @param data the byte array from which to read the four bytes that make up the signed value.
     * @param offset the offset within the byte array at which the four byte number starts.
     * @return The read signed 32-bit number.
     */
    public static int readInt32LE(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        if (data.length - offset < 4)
            throw new IllegalArgumentException("Cannot read 4 bytes for a LE int32 from the specified offset within the array!");

        // The shifts stay in int, so bit 7 of the last byte lands in the sign bit: {0x00, 0x00,
        // 0x00, 0x80} gives Integer.MIN_VALUE.
        return readUInt8(data[offset]) |
                ( readUInt8(data[offset + 1]) << 8) |
                ( readUInt8(data[offset + 2]) << 16) |
                ( readUInt8(data[offset + 3]) << 24);
    }

    /**
     * Reads a unsigned 32-bit number with little-endian byte ordering from the specified byte array.
     * @param data the byte array from which to read the four bytes that make up the unsigned value.
     * @param offset the offset within the byte array at which the four byte number starts.
     * @return The read unsigned 32-bit number.
     */
    public static long readUInt32LE(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        if (data.length - offset < 4)
            throw new IllegalArgumentException("Cannot read 4 bytes for a LE uint32 from the specified offset within the array!");

        // Each upper byte is widened to long before it is shifted, so byte 3 moved left by 24
        // cannot make the result negative. {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 rather than
        // -1.
        return readUInt8(data[offset]) |
                ( (long)readUInt8(data[offset + 1]) << 8) |
                ( (long)readUInt8(data[offset + 2]) << 16) |
                ( (long)readUInt8(data[offset + 3]) << 24);
    }

    /**
     * Reads a unsigned 32-bit number with big-endian byte ordering from the specified byte array.
     * @param data the byte array from which to read the four bytes that make up the unsigned value.
     * @param offset the offset within the byte array at which the four byte number starts.
     * @return The read unsigned 32-bit number.
     */
    public static long readUInt32BE(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        if (data.length - offset < 4)
            throw new IllegalArgumentException("Cannot read 4 bytes for a LE uint32 from the specified offset within the array!");

        // This uses the same long widening as readUInt32LE, but takes the byte at offset as the
        // most significant one.
        return readUInt8(data[offset + 3]) |
                ( (long)readUInt8(data[offset + 2]) << 8) |
                ( (long)readUInt8(data[offset + 1]) << 16) |
                ( (long)readUInt8(data[offset]) << 24);
    }

    /**
     * Reinterprets four little-endian bytes as the bits of an IEEE 754 single-precision value and
     * returns it boxed as a Float.
     */
    public static Float readFloat32(byte[] data, int offset)
    {
        Objects.requireNonNull(data);

        if (data.length - offset < 4)
            throw new IllegalArgumentException("Cannot read 4 bytes for a float32 from the specified offset within the array!");

        return Float.intBitsToFloat(Binary.readInt32LE(data, offset));
    }

    public static double readFloat64LE(byte[] data, int offset)
    {

        Objects.requireNonNull(data);

        if (data.length - offset < 8)
            throw new IllegalArgumentException("Cannot read 8 bytes for a LE float64 from the specified offset within the array!");

        // The low word comes from offset and the high word from offset + 4, so the eight bytes are
        // read as one little-endian long before the bits become a double. Because readUInt32LE
        // returns a zero-extended long, ORing the two halves never spreads sign bits into the high
        // word.
        return Double.longBitsToDouble((Binary.readUInt32LE(data, offset)) | ((long)Binary.readUInt32LE(data, offset + 4) << 32));
    }

    /**
     * For a heap buffer the result is the backing array itself, so writes to the result are
     * visible through the buffer, and the buffer's position is not used.
     */
    public static byte[] byteBuffToArray(ByteBuffer bb)
    {
        byte[] arr;
        if (Objects.requireNonNull(bb).hasArray())
            // optimal cirumstance
            arr = bb.array();
        else
        {
            int pos = bb.position();
            ((Buffer) bb).position(0);
            // The position saved before rewinding to 0 is restored to the caller afterwards.
            // After the rewind, remaining() counts every byte up to the limit, so the
            // whole content is copied.
            arr = new byte[bb.remaining()];
            bb.get(arr);
            ((Buffer) bb).position(pos);
        }

        return arr;
    }

    /**
     * The backing array is returned as is only when the position is 0 and the whole array is the
     * length bytes that remain. In every other case length bytes are copied from the current
     * position.
     */
    public static byte[] byteBuffToArray(ByteBuffer bb, int length)
    {
        byte[] arr;
        if (length > Objects.requireNonNull(bb).remaining())
            throw new IllegalArgumentException("Length exceeds number of bytes remaining in ByteBuffer after current position!");
        if (bb.hasArray() && (bb.position() == 0) && (bb.remaining() == length) && (bb.array().length == length))
            // optimal cirumstance
            arr = bb.array();
        else
        {
            arr = new byte[length];
            // get(byte[]) moves the position forward by length, so on this branch the bytes count
            // as consumed.
            bb.get(arr);
        }

        return arr;
    }

    /**
     * Encodes a signed integer as a sequence of two bytes in little-endian byte
     * order to the supplied byte array.
     * @param arr the array to encode the integer into; should be at least two
     *            bytes long.
     * @param sInt the integer to be encoded.
     */
    public static void encodeInt16LE(byte[] arr, int offset, short sInt)
    {
        Objects.requireNonNull(arr);

        if (2 > arr.length - offset)
            throw new IllegalArgumentException("Need at least two bytes to encode an int32!");

        // Writes the low byte first and shifts right after each byte. For a negative value the
        // arithmetic shift only affects bits beyond the two bytes written, so -2 becomes {0xFE,
        // 0xFF}.
        for (int index = 0; index < 2; ++index)
        {
            byte val = (byte)(sInt & 0xFF);
            sInt >>= 8;
            arr[offset++] = val;
        }
    }

    /**
     * This is the same loop as encodeInt16LE, and only the low 16 bits of sInt are written. 65535
     * becomes {0xFF, 0xFF}, and any higher bits are ignored.
     */
    public static void encodeUInt16LE(byte[] arr, int offset,int sInt)
    {
        Objects.requireNonNull(arr);

        if (2 > arr.length - offset)
            throw new IllegalArgumentException("Need at least two bytes to encode an int32!");

        for (int index = 0; index < 2; ++index)
        {
            byte val = (byte)(sInt & 0xFF);
            sInt >>= 8;
            arr[offset++] = val;
        }
    }


    /**
     * Encodes a signed integer as a sequence of four bytes in little-endian byte
     * order to the supplied byte array.
     * @param arr the array to encode the integer into; should be at least four
     *            bytes long.
     * @param sInt the integer to be encoded.
     */
    public static void encodeInt32LE(byte[] arr, int offset,int sInt)
    {
        Objects.requireNonNull(arr);

        if (4 > arr.length - offset)
            throw new IllegalArgumentException("Need at least four bytes to encode an int32!");

        // For example, 0x12345678 is written as {0x78, 0x56, 0x34, 0x12} starting at offset.
        for (int index = 0; index < 4; ++index)
        {
            byte val = (byte)(sInt & 0xFF);
            sInt >>= 8;
            arr[offset++] = val;
        }
    }

    /**
     * Writes the low 32 bits of uInt in little-endian order, indexing from offset without moving
     * it. 4294967295 becomes four 0xFF bytes, and higher bits are dropped.
     */
    public static void encodeUInt32LE(byte[] arr, int offset, long uInt)
    {
        Objects.requireNonNull(arr);

        if (4 > arr.length - offset)
            throw new IllegalArgumentException("Need at least four bytes to encode an int32!");

        for (int index = 0; index < 4; ++index)
        {
            arr[offset + index] = (byte)(uInt & 0xFF);
            uInt >>= 8;
        }
    }
}
