/*
 * Converts between bytes or integers and uppercase hexadecimal text, and parses hex text back into
 * numbers or byte arrays. Single digits go through hexChar and hexVal, and the wider conversions
 * are built on them; bytesToHex instead indexes the shared hexChars table directly. Decoding to a
 * byte array and encodeHexString are native methods. The static initializer runs API.initialize
 * once, when the class is first used, so that these native methods can be called.
 */
package nl.zendefen.core.utils;

import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.API;

/**
 * Some utility functions for dealing with hexadecimally encoded binary data.
 */
public class Hex
{
    // Mapping from half-byte to character
    private static final char[] hexChars =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    static
    {
        try
        {
            // Dont' remove this call!
            // This ensures that the API-library gets loaded before the
            // native methods in this are called
            API.initialize();
        }
        catch (IOException e)
        {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped. This makes class initialization fail, and every later use of Hex fails with
            // it.
            throw new RuntimeException(e);
        }
    }

    private Hex()
    {}

    /**
     * Converts a byte to the single required hex-character. The specified
     * byte value should be between 0 and 15 (both inclusive).
     * @param b the byte whose single half-byte value of hex to return. Should
     *          be between 0 and 15 (both inclusive).
     * @return The character that represents the hexadecimal value of the
     * specified byte.
     */
    public static char hexChar(byte b)
    {
        if (((b < 0) || (b > 15)))
            throw new IllegalArgumentException("Byte must be between 0 and 15 (both inclusive)");

        // The range check above is what keeps this index inside the 16-entry table.
        return hexChars[b];
    }

    /**
     * Gets the byte (or half-byte) value of the specified character, which should be
     * a character of hex.
     * @param c the hex character whose byte / half-byte value should be returned.
     * @return The half-byte value of the character. Please note that the byte will be
     * unsigned, so it will have a value between 0 and 15 (both inclusive).
     */
    public static byte hexVal(char c)
    {
        byte b;

        // Lowercase and uppercase letters are both accepted: 'c' maps to 99 + (10 - 97) = 12, the
        // same value as 'C'.
        if ((c >= '0') && (c <= '9'))
            b = (byte)(c - '0');
        else if ((c >= 'a') && (c <= 'f'))
            b = (byte)(c + (10 - 'a'));
        else if ((c >= 'A') && (c <= 'F'))
            b = (byte)(c + (10 - 'A'));
        else
            throw new IllegalArgumentException("Bad hexadecimal character!");

        return b;
    }

    /**
     * Converts a byte to two characters of hexadecimal. The specified
     * byte value should be between 0 and 255 (both inclusive).
     * @param b the byte whose hexadecimal value should be returned in a string.
     * @return The two-character string of hexadecimal that represents the specified byte.
     * The returned string will have uppercase letters in it, i.e. {@code "1A"}, not {@code "1a"}.
     */
    public static String byteToHex(short b)
    {
        if ((b < 0) || (b > 255))
            throw new IllegalArgumentException("Byte out of range [0...255]");

        // The high digit comes first: 0xAB (171) gives 171 >> 4 = 10, which is 'A', and 171 & 0x0F
        // = 11, which is 'B', so the result is "AB".
        return String.valueOf(hexChar((byte)((b >> 4) & 0x0F))) + hexChar((byte)(b & 0x0F));
    }

    /**
     * Converts a series of bytes to their hexadecimal string representation. The returned
     * string will have uppercase letters in it, i.e. {@code "1A"}, not {@code "1a"}.
     * @param buffer the byte array to encode as a hexadecimal string.
     * @param offset the offset within the byte array at the start of the byte sequence
     *               that should be converted to a hexadecimal string.
     * @param len the number of bytes following the specified index that should be converted
     *            to a hexadecimal string.
     * @return A hexadecimal representation of the specified byte array. The returned
     * string will have uppercase letters in it, i.e. {@code "1A"}, not {@code "1a"}.
     */
    public static String bytesToHex(byte[] buffer, int offset, int len)
    {
        Objects.requireNonNull(buffer);

        // A len of zero within range yields an empty string.
        if ((buffer.length - offset) < len)
            throw new IllegalArgumentException("Offset/Length out of range!");

        char[] arr = new char[len * 2];

        for (int i = 0; i < len; i++)
        {
            byte b = buffer[offset + i];
            int pos = i * 2;
            // Masking after the shift removes the sign extension of negative bytes. -1 shifts to
            // -1 and & 0x0F gives 15, so the byte prints as "FF".
            arr[pos] = hexChars[(b >> 4) & 0x0F];
            arr[pos + 1] = hexChars[b & 0x0F];
        }

        return new String(arr);
    }

    /**
     * Converts an array of bytes to their hexadecimal string representation. The returned
     * string will have uppercase letters in it, i.e. {@code "1A"}, not {@code "1a"}.
     * @param buffer the byte array to encode as a hexadecimal string.
     * @return A hexadecimal representation of the specified byte array. The returned
     * string will have uppercase letters in it, i.e. {@code "1A"}, not {@code "1a"}.
     */
    public static String bytesToHex(byte[] buffer)
    {
        return bytesToHex(Objects.requireNonNull(buffer), 0, Objects.requireNonNull(buffer).length);
    }


    /**
     * Decodes a long from the specified hex string.
     * @param s the hex string to be decoded.
     * @return The decoded long.
     * @throws IllegalArgumentException if the length of {@code s} is longer than sixteen characters.
     */
    public static long decodeHexLong(String s)
    {
        Objects.requireNonNull(s);

        int len = s.length();

        // Sixteen hex digits fill exactly 64 bits. An empty string returns 0.
        if (len > 16)
            throw new IllegalArgumentException("Hexadecimal string may not be longer than sixteen characters when decoding a long!");

        long l = 0;

        for (int i = 0; i < len; ++i)
            l = ((l << 4) | hexVal(s.charAt(i)));

        return l;
    }

    /**
     * Fills the buffer from its right end and returns only the used part, so there are no leading
     * zeros and 0 becomes the empty string.
     */
    public static String longToHex(long l)
    {
        char[] c = new char[16];
        int i = 0;

        // For example, 0x1A0 writes '0', 'A' and '1' into c[15], c[14] and c[13], so the result is
        // "1A0".
        for (; l != 0; l >>>= 4)
            c[15 - (i++)] = hexChar((byte)(0x0F & l));

        if (i == 0)
            return "";
        else
            return new String(c, 16 - i, i);
    }

    /**
     * Decodes an int from the specified hex string.
     * @param s the hex string to be decoded.
     * @return The decoded integer.
     * @throws IllegalArgumentException if the length of {@code s} is longer than eight characters.
     */
    public static int decodeHexInt(String s)
    {
        Objects.requireNonNull(s);

        int len = s.length();

        if (len > 8)
            throw new IllegalArgumentException("Hexadecimal string may not be longer than eight characters when decoding an int!");

        int i = 0;

        // This is the same accumulation as in decodeHexLong, limited to eight digits, so
        // "FFFFFFFF" gives -1.
        for (int j = 0; j < len; ++j)
            i = ((i << 4) | hexVal(s.charAt(j)));

        return i;
    }

    public static String intToHex(int i)
    {
        char[] c = new char[8];
        int j = 0;

        // For example, 255 fills c[7] and c[6] with 'F', and the string is taken from index 6,
        // giving "FF".
        for (; i != 0; i >>>= 4)
            c[7 - (j++)] = hexChar((byte)(0x0F & i));

        if (j == 0)
            return "";
        else
            return new String(c, 8 - j, j);
    }

    /**
     * Decodes a hex string into the resulting byte array.
     * @param s the hex string to decode.
     * @return The decoded byte array.
     */
    private native static byte[] decodeHexInternal(String s);

    // Spaces in the string are removed before decoding
    public static byte[] decodeHex(String s)
    {
        Objects.requireNonNull(s);
        // trim removes leading and trailing whitespace, and replace then strips every remaining
        // space character before the native decoder sees the text. Other whitespace inside the
        // string is left in place.
        return decodeHexInternal(s.trim().replace(" ", ""));
    }

    public native static String encodeHexString(byte[] input);
}
