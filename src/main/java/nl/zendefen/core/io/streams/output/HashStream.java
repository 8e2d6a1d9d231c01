/*
 * Feeds written bytes into a MessageDigest instead of passing them anywhere. close() finishes the
 * digest and stores the result for getHash(). Because MessageDigest.digest() also resets the
 * digest, later writes start a fresh hash, and the next close() replaces the stored one. getHash()
 * fails until close() has been called at least once.
 */
package nl.zendefen.core.io.streams.output;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Objects;

/**
 * A HashStream is a Stream which does not let any bytes through but instead
 * writes the bytes written to it to a digest. After you're done writing
 * you can call close() and getHash() to get the hash.
 * 
 * You can reuse the same HashStream, but keep
 * in mind that the hash is re-set when you call close().
 */


public class HashStream extends OutputStream {

	/**
	 * Algorithm name passed to MessageDigest.getInstance by createMD5.
	 */
	public static final String ALGORITHM_MD5 = "MD5";
	
	private final MessageDigest digest;
	private byte[] hash;
	
	public HashStream(MessageDigest digest) {
		this.digest = Objects.requireNonNull(digest);		
	}
	
	
	public HashStream(String algorithm) throws NoSuchAlgorithmException {
		this(MessageDigest.getInstance(algorithm));
	}
	
	public HashStream(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		this(MessageDigest.getInstance(algorithm, provider));
	}
	
	public HashStream(String algorithm, Provider provider) throws NoSuchAlgorithmException {
		this(MessageDigest.getInstance(algorithm, provider));
	}
	
	public static HashStream createMD5() throws NoSuchAlgorithmException {
		return new HashStream(ALGORITHM_MD5);
	}
	
	
	/**
	 * Writes a byte array to the digest
	 * 
	 * @param array The array to feed to the digest
	 * @param offset The offset where to start reading the bytes
	 * @param length The amount of bytes to digest
	 */
	@Override
	public void write(byte[] array, int offset, int length) {
		Objects.requireNonNull(array);
		
		// Subtraction form avoids int overflow; update() checks negative offsets itself.
		if (length > array.length - offset) {
			throw new IllegalArgumentException("Offset/Length out of range!");
		}
		
		digest.update(array, offset, length);
	}	
	
	
	/**
	 * Writes a single UInt8/Byte to the digest
	 */
	@Override
	public void write(int value) {
		// Only the low eight bits are hashed, as OutputStream's contract asks.
		digest.update((byte)value);
	}
	
	
	@Override
	public void close() {
		// digest() resets the digest, so a second close() with no writes in between stores the
		// hash of empty input.
		hash = digest.digest();
	}
	
	
	/**
	 * Fetches the hash
	 */
	public byte[] getHash() {
		if (hash == null)
			throw new IllegalStateException("Please close the HashStream after writing by calling close() prior to calling getHash()");
		
		// Returns the stored array itself, so a caller changing it changes what later getHash
		// calls return.
		return hash;
	}
	
	
}
