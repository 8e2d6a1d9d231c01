/*
 * Holds a handle to a native XBus parser in context and offers two ways to use it. Callers can
 * feed bytes incrementally and later dequeue parsed frames as string arrays. Or
 * readSingleFromStream pulls exactly one frame from an InputStream and passes it to parseSingle.
 * The handle is created in the constructor and released by close or finalize; both zero it, so the
 * release happens at most once. buffer is reused across stream reads and keeps the size of the
 * largest frame read.
 */
package nl.zendefen.core.gps.xbus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.gps.xbus.protocol.XBusFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Binary;

/**
 * Java wrapper around a native XBus parser context.
 */
public class XBusDecoder implements AutoCloseable
{
    private static final String logtag = "XBusDecoder";

    static
    {
        try { API.initialize(); }
        catch (IOException e) { throw new RuntimeException(e); }
    }

    private long context;
    private byte[] buffer;

    public XBusDecoder()
    {
        context = 0;
        // Seven bytes fit a frame whose payload is at most 2 bytes (readlimit 5 + 2); larger
        // frames enlarge the buffer in readSingleFromStream.
        buffer = new byte[7];

        context = createContext();
    }

    private static native long createContext();

    private static native void destroyContext(long ctxpointer);

    private static native void feedData(long ctxpointer, byte[] data, int offset, int length);

    private static native String[] dequeue(long ctxpointer);

    private static native long getQueuedByteCount(long ctxpointer);

    private static native String[] parseSingle(long ctxpointer, byte[] buffer, int offset, int length, boolean verify);

    public static byte calcChecksum(byte[] data, int offset, int length)
    {
        if (length > data.length - offset)
            throw new IllegalArgumentException("Cannot calculate checksum! Offset/Length out of range!");

        byte cs = 0;
        // Subtracting every byte from zero wraps modulo 256 and gives the negated sum. For bytes
        // 0x01 and 0x02, 0 - 1 - 2 = 0xFD, and adding that back to the byte sum yields 0.
        for (int i = 0; i < length; ++i)
            cs -= data[offset + i];

        return cs;
    }

    public void feed(byte[] data, int offset, int length)
    { feedData(context, Objects.requireNonNull(data), offset, length); }

    public void feed(byte[] data)
    { feed(data, 0, data.length); }

    public String[] dequeue()
    { return dequeue(context); }

    public long getQueuedByteCount()
    { return getQueuedByteCount(context); }

    /**
     * Reads an XSens message directly from the given binary InputStream, parses
     * it (incl. optional checksum verification) and returns the parsed result.
     * @param in InputStream binary stream.
     * @param verify Checksum verification flag.
     * @return The parsed frame as an array of strings.
     * @throws IOException Thrown if the I/O operation fails.
     * @throws FrameParserException Thrown if the message failed to parse.
     */
    public String[] readSingleFromStream(InputStream in, boolean verify) throws IOException, FrameParserException
    {
        Objects.requireNonNull(in);

        // Read till (including) first preamble byte
        int b;
        do
        { b = in.read(); }
        while (b >= 0 && ((byte)b != XBusFrame.PREAMBLE[0]));
        if (b == -1)
            throw new EOFException("Reached EOF in input stream prior to detecting preamble!");

        buffer[0] = (byte)b;
        nl.zendefen.core.io.Utils.readFull(in, buffer, 1, 3);

        // Default value for read-limit compute: 1 preamble byte + 1 bid + 1 mid +
        // 1 length byte + 1 checksum byte + length bytes
        int readlimit = 5;

        int length = Binary.readUInt8(buffer[3]);
        int offset = 4;
        if (length == 255)
        {
            // Read two bytes of extended length (Big Endian)
            nl.zendefen.core.io.Utils.readFull(in, buffer, 4, 2);
            length = Binary.readUInt16BE(buffer, 4);
            // Extended lengths must be 255 to 2048; for example, 300 gives offset 6 and readlimit
            // 5 + 2 + 300 = 307.
            if (length < 255 || length > 2048)
                throw new FrameParserException("XBusMessage", "Got extended payloadsize of " + length + " but that is invalid!");
            offset = 6;
            readlimit += 2; // Add two extra length bytes to readlimit
        }

        // For a plain length of 10, readlimit becomes 15 and offset stays 4, so the payload and
        // checksum fill indices 4 to 14.
        readlimit += length;

        if (buffer.length < readlimit)
        {   // Need larger buffer to read full message frame!
            byte[] enlarged = new byte[readlimit];
            // Only the offset header bytes already read are copied; the larger array replaces
            // buffer and is kept for later calls.
            System.arraycopy(buffer, 0, enlarged, 0, offset);
            buffer = enlarged;
        }

        // Read payload and checksum byte
        nl.zendefen.core.io.Utils.readFull(in, buffer, offset, length + 1);

        try
        { return parseSingle(context, buffer, 0, readlimit, verify); }
        catch(Exception ex)
        { throw new FrameParserException("XBusMessage", ex); }
    }

    /**
     * Releases the native context when the object is garbage collected.
     */
    @Override
    protected void finalize()
    {
        if (context != 0)
            destroyContext(context);

        context = 0;
    }

    @Override
    public void close()
    {
        if (context != 0)
            destroyContext(context);

        context = 0;
    }

}
