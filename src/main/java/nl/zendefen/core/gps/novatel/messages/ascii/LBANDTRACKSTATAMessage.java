/*
 * Validates a generic NovAtel ASCII message as LBANDTRACKSTATA, whose layout is one entry-count
 * field followed by that many 16-field entries. It exposes those entries as LBANDTRACKSTATAEntry
 * views. The constructor checks that the total field count equals count × 16 + 1. getEntries then
 * builds one entry per block on its first call and keeps the array. Each entry holds the array
 * from getBackingData plus the index of its own first field, and it parses values from there on
 * demand.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.bitfields.LBandSignalTrackingStatus;
import nl.zendefen.core.utils.Hex;

/**
 * The LBANDTRACKSTATA message contains a series of LBANDTRACKSTATAEntry
 * instances that detail the status of tracking of L-band signals.
 */
public class LBANDTRACKSTATAMessage extends NovatelASCIIMessage {
	/**
	 * Matched with equals, so the sentence comparison is case-sensitive.
	 */
	public static final String SENTENCE = "LBANDTRACKSTATA";

	/**
	 * Field 0 holds the entry count, so the first entry begins at index 1.
	 */
	public static final int OFFSET_ENTRYCOUNT = 0;
	public static final int ENTRY_FIELDCOUNT = 16;

	/**
	 * Null until the first getEntries call; after that the same array is returned.
	 */
	private LBANDTRACKSTATAEntry[] entries;

	/**
	 * 
	 * @param base the NovatelASCIIMessage to wrap. Will be copied only by
	 *             reference.
	 * @throws IllegalArgumentException if the supplied base is not an
	 *                                  LBANDTRACKSTATA message, or does not have
	 *                                  exactly the expected number of entries
	 */
	public LBANDTRACKSTATAMessage(NovatelASCIIMessage base) {
		super(base);
		if (!base.getSentence().equals(SENTENCE))
			throw new IllegalArgumentException("This is not a " + SENTENCE + " message!");
		int fieldcount = super.getFieldCount();
		// Checked first because getEntryCount reads field 0, which does not exist in an empty
		// message.
		if (fieldcount == 0)
			throw new IllegalArgumentException(SENTENCE + " message must at least contain the entry count field!");
		// A non-integer count makes this throw NumberFormatException, which is itself an
		// IllegalArgumentException.
		int entrycount = getEntryCount();
		// For example, 2 entries require 2 × 16 + 1 = 33 fields. A negative count gives at most
		// -15, which never matches a real field count, so it is rejected below.
		int expectedfieldcount = (entrycount * ENTRY_FIELDCOUNT) + 1;
		if (fieldcount != expectedfieldcount)
			throw new IllegalArgumentException(SENTENCE + " message expected " + expectedfieldcount + " fields, but got " + fieldcount);
	}

	/**
	 * Reparsed from field 0 on every call.
	 */
	public int getEntryCount() {
		return Integer.parseInt(getField(OFFSET_ENTRYCOUNT));
	}

	/**
	 * Build, store and subsequently return an array containing
	 * LBANDTRACKSTATAEntry objects that encapsulate the various entries into which
	 * the backing message packs its data.
	 * 
	 * @return an array of LBANDTRACKSTATAEntry objects, one per entry.
	 */
	public LBANDTRACKSTATAEntry[] getEntries() {
		if (entries == null) {
			int entrycount = getEntryCount();
			entries = new LBANDTRACKSTATAEntry[entrycount];
			for (int i = 0; i < entrycount; i++) {
				// Entry i starts at i × 16 + 1. With 2 entries the starts are 1 and 17, and the
				// second entry ends at index 32, the last of 33 fields.
				entries[i] = new LBANDTRACKSTATAEntry(this.getBackingData(), (i * ENTRY_FIELDCOUNT) + 1);
			}
		}
		return entries;
	}

	/**
	 * The LBANDTRACKSTATAEntry stores state information detailing the tracking of a
	 * particular L-band signal.
	 */
	public static class LBANDTRACKSTATAEntry {
		/**
		 * These offsets are relative to the entry's start index, not to the message.
		 */
		public static final int OFFSET_NAME = 0;
		public static final int OFFSET_FREQUENCY = 1;
		public static final int OFFSET_BAUDRATE = 2;
		public static final int OFFSET_ID = 3;
		public static final int OFFSET_STATUS = 4;
		public static final int OFFSET_RESERVED = 5;
		public static final int OFFSET_DOPPLER = 6;
		public static final int OFFSET_CARRIER_NOISE_RATIO = 7;
		public static final int OFFSET_PHASE_ERROR_STDDEV = 8;
		public static final int OFFSET_LOCK_TIME = 9;
		public static final int OFFSET_UNIQUE_WORD_BITS = 10;
		public static final int OFFSET_BAD_UNIQUE_WORD_BITS = 11;
		public static final int OFFSET_BAD_UNIQUE_WORDS = 12;
		public static final int OFFSET_VITERBI_SYMBOLS = 13;
		public static final int OFFSET_CORRECTED_VITERBI_SYMBOLS = 14;
		public static final int OFFSET_BIT_ERROR_RATE = 15;

		/**
		 * The whole message's field array; each entry reads only its own 16-slot window of it.
		 */
		private String[] fields;
		private int offset;

		/**
		 * 
		 * @param fields a String[] containing all fields of the message. May not be
		 *               null;
		 * @param offset the offset (zero-indexed) at which the first field of this
		 *               entry is located in the fields array.
		 * @throws NullPointerException      if fields is null
		 * @throws IllegalArgumentException  if the specified offset would run off the
		 *                                   end of the supplied fields array, OR if
		 *                                   the supplied offset is negative
		 */
		public LBANDTRACKSTATAEntry(String[] fields, int offset) {
			this.offset = 0;
			Objects.requireNonNull(fields);
			if (offset < 0)
				throw new IllegalArgumentException("Offset must be greater than or equal to zero!");
			// At least 16 fields must remain from offset onward. With 33 fields, offset 17 leaves
			// 16 and passes, while offset 18 leaves 15 and throws.
			if (ENTRY_FIELDCOUNT > (fields.length - offset))
				throw new IllegalArgumentException("Not enough fields left after offset for an " + SENTENCE + " entry!");
			this.fields = fields;
			this.offset = offset;
		}

		/**
		 * @return 'The satellite or SV ID'
		 */
		public String getName() {
			// OFFSET_NAME is 0, so reading fields[offset] gives the entry's first field.
			return fields[offset];
		}

		/**
		 * @return 'The frequency of signal tracking, in Hz'
		 */
		public long getFrequencyHz() {
			return Long.parseLong(fields[offset + OFFSET_FREQUENCY]);
		}

		/**
		 * @return 'The signal's baud rate'
		 */
		public int getBaudRate() {
			return Integer.parseInt(fields[offset + OFFSET_BAUDRATE]);
		}

		/**
		 * @return the hex-decoded ID field of this entry
		 */
		public int getID() {
			// The field is decoded as hexadecimal through Hex.decodeHexInt, not parsed as decimal.
			return Hex.decodeHexInt(fields[offset + OFFSET_ID]);
		}

		/**
		 * NOTE the two tracking status fields are decoded from Hex in the status field.
		 * 
		 * @return a {@link LBandSignalTrackingStatus}
		 */
		public LBandSignalTrackingStatus getTrackingStatus() {
			// The whole status field becomes one int, which LBandSignalTrackingStatus then
			// interprets as a bitfield.
			int hex = Hex.decodeHexInt(fields[offset + OFFSET_STATUS]);
			return new LBandSignalTrackingStatus(hex);
		}

		/**
		 * @return Signal Doppler, in Hz
		 */
		public float getSignalDoppler() {
			return Float.parseFloat(fields[offset + OFFSET_DOPPLER]);
		}

		/**
		 * @return the carrier/noise ratio for the signal detailed in this
		 *         LBANDTRACKSTATAEntry
		 */
		public float getCarrierNoiseRatioDbhz() {
			return Float.parseFloat(fields[offset + OFFSET_CARRIER_NOISE_RATIO]);
		}

		/**
		 * @return Lock time, in seconds
		 */
		public float getLockTime() {
			return Float.parseFloat(fields[offset + OFFSET_LOCK_TIME]);
		}

		/**
		 * @return number of 32-bit S-Band unique words received. (S2 only)
		 */
		public long getTotalUniqueWordBits() {
			// This and the following counters are parsed as long, so large counts do not overflow
			// an int.
			return Long.parseLong(fields[offset + OFFSET_UNIQUE_WORD_BITS]);
		}

		/**
		 * @return number of bit errors found in the S-Band unique words.(S2 only)
		 */
		public long getBadUniqueWordBits() {
			return Long.parseLong(fields[offset + OFFSET_BAD_UNIQUE_WORD_BITS]);
		}

		/**
		 * @return number of 32-bit S-Band unique words received with one or more bit
		 *         errors. (S2 only)
		 */
		public long getBadUniqueWords() {
			return Long.parseLong(fields[offset + OFFSET_BAD_UNIQUE_WORDS]);
		}

		/**
		 * @return total number of Viterbi symbols processed (eg.624 for each L-Band
		 *         Unique Word).(S2 only)
		 */
		public long getTotalViterbiSymbols() {
			return Long.parseLong(fields[offset + OFFSET_VITERBI_SYMBOLS]);
		}

		/**
		 * @return number of corrected errors in the received Viterbi symbols.(S2 only)
		 */
		public long getCorrectedViterbiSymbols() {
			return Long.parseLong(fields[offset + OFFSET_CORRECTED_VITERBI_SYMBOLS]);
		}

		/**
		 * @return the estimated Bit Error Rate calculated for the detail in this
		 *         LBANDTRACKSTATAEntry
		 */
		public float getBitErrorRate() {
			return Float.parseFloat(fields[offset + OFFSET_BIT_ERROR_RATE]);
		}
	}
}
