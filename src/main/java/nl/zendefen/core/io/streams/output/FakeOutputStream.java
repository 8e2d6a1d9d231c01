/*
 * Discards written bytes while counting them, and can log hex dumps of them through Logger at
 * debug level under a tag. Single-byte writes log one hex string. Array writes pass the exact
 * slice to a HexAsciiWriter and log each line it returns. The counter grows whether or not logging
 * is on.
 */
package nl.zendefen.core.io.streams.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.Binary;
import nl.zendefen.core.utils.Hex;
import nl.zendefen.core.utils.HexAsciiWriter;

/**
 * This output socket does not physically transmits anything anywhere.
 * It is supposed to help you with testing your code or to dump the bytes to a logger
 */
public class FakeOutputStream extends OutputStream {

	private boolean logHex = false;
	private String logtag = "HEXDUMP";
	private long bytesWritten;
	private HexAsciiWriter hexWriter;
	
	public FakeOutputStream() {
		hexWriter = new HexAsciiWriter();
		bytesWritten = 0;
	}
	
	/**
	 * Causes the class to log hex dumps of the written bytes via Logger. You should use this
	 * only for debugging/testing purposes!
	 */
	public FakeOutputStream(String tag) {
		this();
		logHex = true;
		logtag = Objects.requireNonNull(tag);
	}
	
	
	public boolean getLogHex() {
		return logHex;
	}
	
	
	public void setLogHex(boolean log) {
		logHex = log;
	}
	
	
	public String getLogTag() {
		return logtag;	
	}
	
	
	public void setLogTag(String tag) {
		this.logtag = Objects.requireNonNull(tag);
	}
	
	
	/**
	 * Writes a single UInt8/Byte to the socket
	 */
	@Override
	public void write(int value) throws IOException {
		// Negative values are masked to their low eight bits and counted, and the (byte) cast
		// keeps only the low eight bits, so 256 counts as one byte with value 0.
		if(value < 0) {
			value &= 0xFF;
		}
		
		if (logHex) {
			String str = Hex.byteToHex(Binary.readUInt8((byte)value));
			Logger.debug(logtag, str);
		}
		bytesWritten += 1;
	}
	
	
	/**
	 * Writes a byte array to the socket
	 * 
	 * @param array The array to send to the socket
	 * @param offset The offset where to start sending the bytes
	 * @param length The amount of bytes to send
	 */
	@Override
	public void write(byte[] array, int offset, int length) {
		Objects.requireNonNull(array);
		if (length > array.length - offset) {
			throw new IllegalArgumentException("Index/Length out of range!");
		}
		
		// Counted before the logging check, so getBytesWritten is right even with logHex off.
		bytesWritten += length;
		
		if (!logHex) {
			return;
		}
		
		// getHexStrings takes a whole array, so a partial slice is copied first: offset 2 and
		// length 3 of an 8-byte array copies 3 bytes.
		if (offset != 0 || length != array.length) {
			// we need to create a new array
			byte[] newArray = new byte[length];
			System.arraycopy(array, offset, newArray, 0, length);
			array = newArray;
		}

		String[] strs = hexWriter.getHexStrings(array);
		for (String str : strs) {
			Logger.debug(logtag, str);
		}
	}

	
	/**
	 * Writes an array to the socket
	 */
	@Override
	public void write(byte[] array) {
		// A null array fails on array.length before the two-argument overload is reached.
		this.write(array, 0, array.length);
	}
	
	
	public long getBytesWritten() {
		return bytesWritten;
	}

	
	/**
	 * Exposes the options of the writer that formats the hex dumps.
	 */
	public HexAsciiWriter.Options getHexOptions() {
		return hexWriter.getOptions();
	}
	
}
