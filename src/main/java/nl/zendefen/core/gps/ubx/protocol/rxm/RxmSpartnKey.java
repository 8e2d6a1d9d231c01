/*
 * Reads and builds the variable-length RXM-SPARTNKEY payload. The payload is a 4-byte head with
 * version and key count, then one 8-byte header per key, then all key bytes packed back to back in
 * header order. getKeys walks the headers and adds up the key lengths to find where each key's
 * bytes begin, and wraps each header/key offset pair in an RxmSpartnKeyInfo view over the payload.
 * format does the reverse: it lays out headers first and key bytes second from standalone
 * RxmSpartnKeyInfo objects built by their own format method, then adds the checksum and parses the
 * result again. Validity times are converted from GPS week and second-of-week to Date.
 */
package nl.zendefen.core.gps.ubx.protocol.rxm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

import nl.zendefen.core.gps.ubx.protocol.MessageClassId;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.utils.Binary;
import nl.zendefen.core.utils.Hex;

/**
 * Payload of the UBX-RXM-SPARTNKEY message.
 */
public class RxmSpartnKey extends UBXFrame
{
	/**
	 * The UBX RXM-SPARTNKEY message ID.
	 */
	public static final short MESSAGE_ID = 0x36;

	/**
	 * Default version number of the RXM-SPARTNKEY payload.
	 */
	public static final short DEFAULT_VERSION = 1;

	//Field offsets and group offsets (based on the default version of the message)
	public static final int FIELDOFFSET_VERSION = 0;
	public static final int FIELDOFFSET_NUMKEYS = 1;

	public static final int GROUPOFFSET_KEY_HEADERS = 4;
	public static final int GROUPSIZE_KEY_HEADERS = 8;

	/**
	 * Decodes a UBX RXM-SPARTNKEY message from a given frame and offset.
	 * @param data Byte array that contains the frame data.
	 * @param offset Byte offset in the byte array at which to begin decoding.
	 * @throws FrameParserException When parsing fails.
	 */
	public RxmSpartnKey(byte[] data, int offset) throws FrameParserException
	{
		super(data, offset);

		// Unlike RxmCor, a wrong class or ID raises IllegalArgumentException rather than
		// FrameParserException, and the payload length is not checked; the getters rely on numKeys
		// and the key lengths to stay inside the payload.
		short classId = getMessageClassId();
		short messageId = getMessageId();
		
		//0x02 is the UBX RXM message class
		if (classId != MessageClassId.Rxm.value || messageId != MESSAGE_ID)
			throw new IllegalArgumentException("This is not an RxmSpartnKey message!");
	}

	/**
	 * Formats a UBX message from a set of parameters.
	 * @param version Version number of the message.
	 * @param keys Array of keys to include in the message.
	 * @return RxmSpartnKey instance.
	 */
	public static RxmSpartnKey format(short version, RxmSpartnKeyInfo[] keys) {
		Objects.requireNonNull(keys);

		// The payload is the 4-byte head plus each key's header and key bytes. Example: two
		// 16-byte keys give 4 + 24 + 24 = 52 bytes, so the frame is 60 bytes.
		final int payloadSize = GROUPOFFSET_KEY_HEADERS + Arrays.stream(keys).map(k -> k.calculateOccupiedSize()).reduce(0, Integer::sum);
		//6 bytes of frame header plus 2 bytes of checksum
		byte[] frame = new byte[UBXFrame.HEADERS_SIZE + payloadSize];

		// Fills the first 6 frame bytes, which is why the payload cursor below starts at 6.
		encodeStartHeader(frame, 0, (byte)MessageClassId.Rxm.value, (byte)MESSAGE_ID, payloadSize);

		int cursor = 6;
		// Version and key count are each cast to a byte, and the two bytes after them are written
		// as zero.
		frame[cursor++] = (byte)(version);
		frame[cursor++] = (byte)(keys.length);
		frame[cursor++] = 0;
		frame[cursor++] = 0;

		// All headers go first, matching the layout getKeys expects, where key bytes begin only
		// after numKeys headers.
		for (int i = 0; i < keys.length; ++i)
		{
			RxmSpartnKeyInfo k = keys[i];
			System.arraycopy(k.data, k.offset_hdr, frame, cursor, RxmSpartnKeyInfo.HEADERS_SIZE);
			cursor += RxmSpartnKeyInfo.HEADERS_SIZE;
		}

		// Key bytes follow in the same order as the headers, because getKeys pairs them only by
		// position.
		for (int i = 0; i < keys.length; ++i)
		{
			RxmSpartnKeyInfo k = keys[i];
			final short keyLengthBytes = k.getKeyLengthBytes();
			System.arraycopy(k.data, k.offset_key, frame, cursor, keyLengthBytes);
			cursor += keyLengthBytes;
		}

		//Checksum covers class, id, length and payload
		byte[] checksum = UBXFrame.calculateChecksum(frame, 2, payloadSize + 4);
		// At this point cursor equals 6 + payloadSize, so the two checksum bytes fill the last two
		// positions of the frame.
		frame[cursor++] = checksum[0];
		frame[cursor++] = checksum[1];

		try {
			// Parsing again through the constructor checks the built frame. A parse failure is
			// wrapped in RuntimeException, so format declares no checked exception.
			return new RxmSpartnKey(frame, 0);
		} catch (FrameParserException e) { throw new RuntimeException(e); }
	}

	/**
	 * Gets the version number of the RXM-SPARTNKEY message.
	 * @return Version number.
	 */
	public short getVersion()
	{
		return Binary.readUInt8(getPayload()[FIELDOFFSET_VERSION]);
	}

	/**
	 * Gets the number of keys in the RXM-SPARTNKEY message.
	 * @return Number of keys.
	 */
	public short getNumKeys()
	{
		return Binary.readUInt8(getPayload()[FIELDOFFSET_NUMKEYS]);
	}

	/**
	 * Gets information about the keys in the message.
	 * @return Key information.
	 */
	public RxmSpartnKeyInfo[] getKeys() {
		final short nKeys = getNumKeys();
		RxmSpartnKeyInfo[] keys = new RxmSpartnKeyInfo[nKeys];
		// The first key's bytes begin after the head and all headers: with 3 keys, that is 4 + 8*3
		// = 28. Each later key starts where the previous one ended, so a 16-byte first key puts
		// the second at 44.
		int offset_key = GROUPOFFSET_KEY_HEADERS + GROUPSIZE_KEY_HEADERS * nKeys;
		for (short i = 0; i < nKeys; ++i) {
			// Header i sits at 4 + 8*i. The new object only stores the offsets; nothing is decoded
			// until its getters run.
			keys[i] = new RxmSpartnKeyInfo(getPayload(), GROUPOFFSET_KEY_HEADERS + i * GROUPSIZE_KEY_HEADERS, offset_key);
			offset_key += keys[i].getKeyLengthBytes();
		}

		return keys;
	}

	public RxmSpartnKeyInfo[] getKeysSortedByValidityAscending()
	{
		RxmSpartnKeyInfo[] keys = getKeys();
		return Arrays.<RxmSpartnKey.RxmSpartnKeyInfo>stream(keys).sorted( new Comparator<RxmSpartnKey.RxmSpartnKeyInfo>()
		{
			@Override
			public int compare(RxmSpartnKeyInfo arg0, RxmSpartnKeyInfo arg1)
			{
				return Long.compare(arg0.getValidFromDateTime().getTime(), arg1.getValidFromDateTime().getTime());
			}
		}).toArray(RxmSpartnKeyInfo[]::new);
	}

	/**
	 * Gets the expiration of the current-set keys (hence, the second key in the map).
	 * Exceeding this time means the current set becomes invalid.
	 * @return Expiration time.
	 */
	public Date getCurrentKeyExpirationDate() throws Exception
	{
		// Throws a checked Exception when there are fewer than two keys. Otherwise the second key
		// in payload order supplies the date, with no sorting applied.
		if (getNumKeys() < 2) throw new Exception("Message must contain at least two keys for the current key expiration date can be queried!");
		return getKeys()[1].getValidFromDateTime();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("RXM SPARTNKEY message: ");

		sb.append("version=");
		sb.append(getVersion());

		sb.append(" keycount=");
		sb.append(getNumKeys());

		RxmSpartnKeyInfo[] keys = getKeys();
		for(RxmSpartnKeyInfo k : keys)
		{
			sb.append("\n- ");
			sb.append(k.toString());
		}

		return sb.toString();
	}

	/**
	 * Encrypted SPARTN key algorithm.
	 */
	public enum RxmSpartnKeyAlgorithm
	{
		AES((byte)0);

		public final byte value;

		RxmSpartnKeyAlgorithm(byte value)
		{
			this.value = value;
		}

		public static RxmSpartnKeyAlgorithm fromByte(byte b)
		{
			for (RxmSpartnKeyAlgorithm ka : RxmSpartnKeyAlgorithm.values())
				if (ka.value == b)
					return ka;

			throw new IllegalArgumentException("Invalid RxmSpartnKeyAlgorithm value!");
		}
	}

	/**
	 * Container that holds information about one key within the RXM-SPARTNKEY message.
	 */
	public static class RxmSpartnKeyInfo
	{
		//Offsets and sizes of the 8-byte header in the key-info section
		public static final int FIELDOFFSET_KEY_ALGORITHM = 0;
		public static final int FIELDOFFSET_KEY_LENGTH = 1;
		public static final int FIELDOFFSET_VALID_FROM_WEEKNUM = 2;
		public static final int FIELDOFFSET_VALID_FROM_TIMEOFWEEK_SECS = 4;
		public static final int HEADERS_SIZE = 8;

		//Offsets to the header and key data, respectively:
		//This container holds information about a UBXRxmSpartnKeyInfo section held in a RXM-SPARTNKEY message.
		private final byte[] data;
		/**
		 * Both offsets index into data. When built by getKeys they are positions inside a full
		 * payload; when built by format they are 0 and 8.
		 */
		private int offset_hdr = 0;
		private int offset_key = 0;

		/**
		 * Decodes a UbxRxmSpartnKeyInfo instance from a byte-array.
		 * @param data Byte array in which the instance data resides. Typically, the payload data of a RXM-SPARTNKEY frame.
		 * @param offset_hdr Offset to the first byte of the first header section.
		 * @param offset_key Offset to the first byte of the first key section.
		 */
		public RxmSpartnKeyInfo(byte[] data, int offset_hdr, int offset_key)
		{
			if (data == null) throw new IllegalArgumentException("Cannot decode UbxRxmSpartnKeyInfo from null data!");
			if (offset_hdr < 0) throw new IllegalArgumentException("Header offset cannot be lower than zero!");
			// Key bytes may not overlap the 8-byte header. The offsets are not checked against
			// data.length.
			if (offset_key < offset_hdr + HEADERS_SIZE) throw new IllegalArgumentException("Key offset must be at least eight bytes after the header offset!");

			this.data = data;
			this.offset_hdr = offset_hdr;
			this.offset_key = offset_key;
		}

		public static RxmSpartnKeyInfo format(RxmSpartnKeyAlgorithm algorithm, int validFromWeek, long validFromSecondsOfWeek, byte[] key)
		{
			Objects.requireNonNull(algorithm);
			Objects.requireNonNull(key);

			// One buffer holds the header followed by the key, so the result has offset_hdr 0 and
			// offset_key 8.
			byte[] d = new byte[key.length + HEADERS_SIZE];
			d[FIELDOFFSET_KEY_ALGORITHM] = algorithm.value;
			// The length field is a single byte and is read back unsigned as 0..255.
			d[FIELDOFFSET_KEY_LENGTH] = (byte)key.length;

			// The week is written little-endian by hand. Example: week 2300 (0x08FC) becomes the
			// bytes 0xFC, 0x08.
			d[FIELDOFFSET_VALID_FROM_WEEKNUM] = (byte)(validFromWeek & 0xff);
			d[FIELDOFFSET_VALID_FROM_WEEKNUM + 1] = (byte)((validFromWeek >> 8) & 0xff);

			Binary.encodeUInt32LE(d, FIELDOFFSET_VALID_FROM_TIMEOFWEEK_SECS, validFromSecondsOfWeek);

			//Copy key data
			System.arraycopy(key, 0, d, HEADERS_SIZE, key.length);

			return new RxmSpartnKeyInfo(d, 0, HEADERS_SIZE);
		}

		/**
		 * Gets the algorithm used to encrypt the SPARTN key.
		 * @return SPARTN key algorithm.
		 */
		public RxmSpartnKeyAlgorithm getAlgorithm()
		{
			return RxmSpartnKeyAlgorithm.fromByte(data[offset_hdr + FIELDOFFSET_KEY_ALGORITHM]);
		}

		/**
		 * Gets the length of the key in bytes.
		 * @return Key length in bytes.
		 */
		public short getKeyLengthBytes()
		{
			return Binary.readUInt8(data[offset_hdr + FIELDOFFSET_KEY_LENGTH]);
		}

		/**
		 * Gets the GPS week number during which the key is considered valid.
		 * @return GPS week number.
		 */
		public int getValidFromWeekNumber()
		{
			return Binary.readUInt16LE(data, offset_hdr + FIELDOFFSET_VALID_FROM_WEEKNUM);
		}

		/**
		 * Gets the second of the week when the key is considered valid.
		 * @return Second of week.
		 */
		public long getValidFromSecondsOfWeek()
		{
			return Binary.readUInt32LE(data, offset_hdr + FIELDOFFSET_VALID_FROM_TIMEOFWEEK_SECS);
		}

		/**
		 * Gets the date and time when the key is considered valid.
		 * @return The date/time when the key is considered valid.
		 */
		public Date getValidFromDateTime()
		{
			// The GPS time origin is built in UTC, and the week and second
			// offsets are added to it as plain milliseconds. Example: week 1, second 3600 adds
			// 604,800,000 + 3,600,000 ms to that origin.
			final GregorianCalendar refCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			refCal.clear();
			refCal.set(1980, Calendar.JANUARY, 6, 0, 0, 0);
			final long ref = refCal.getTimeInMillis();
			// The long constant forces 64-bit arithmetic, so large week numbers cannot overflow
			// int.
			final long gpsWeekMs = getValidFromWeekNumber() * UtcTime.MILLIS_IN_WEEK;
			final long gpsSecondsOfWeekMs = getValidFromSecondsOfWeek() * 1000L;
			final long ts = ref + gpsWeekMs + gpsSecondsOfWeekMs;

			return new Date(ts);
		}

		/**
		 * Calculate occupied size of the given key information, flat-packed format.
		 * @return Occupied size in bytes.
		 */
		public int calculateOccupiedSize()
		{
			// Space this key takes in the flat layout; format adds these up to size the payload.
			return HEADERS_SIZE + getKeyLengthBytes();
		}

		/**
		 * Gets the raw key data.
		 * @return Raw key data.
		 */
		public byte[] getKeyData()
		{
			final short keyLen = getKeyLengthBytes();
			// Returns a copy, so changing the result leaves the underlying bytes untouched.
			return Arrays.copyOfRange(data, offset_key, offset_key + keyLen);
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			sb.append(" alg=");
			sb.append(getAlgorithm().toString());

			sb.append(" validfrom=\"");
			sb.append(getValidFromDateTime().toGMTString());

			sb.append(" validfrom_week=");
			sb.append(getValidFromWeekNumber());

			sb.append(" valifrom_secsofweek=");
			sb.append(getValidFromSecondsOfWeek());

			sb.append("\"");

			sb.append(" length=");
			sb.append(getKeyLengthBytes());

			sb.append(" key=");
			// Key bytes are shown as hex text.
			sb.append(Hex.encodeHexString(getKeyData()));

			return sb.toString();
		}
	}
}
