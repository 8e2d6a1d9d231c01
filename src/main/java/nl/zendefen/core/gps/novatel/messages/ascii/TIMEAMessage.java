/*
 * Wraps a NovatelASCIIMessage carrying TIMEA clock data. Unlike the fixed-size messages, it
 * requires at least eleven fields rather than an exact count. Construction throws the checked
 * PreambleMismatchException or IncompleteFrameException, so callers must handle both. The getters
 * read the clock status, UTC offset and UTC status fields on demand. isUtcOffsetValid and
 * getGpsUtcLeapSeconds build on getUtcStatus and getUtcOffset.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;

public class TIMEAMessage extends NovatelASCIIMessage {
	public static final String SENTENCE = "TIMEA";

	/**
	 * A lower bound only: bodies with more than eleven fields are accepted, and the extra fields
	 * are ignored. It guarantees that index 10, the highest one read, exists.
	 */
	public static final int MIN_FIELD_COUNT = 11;

	public static final int FIELDOFFSET_CLOCK_STATUS = 0;
	public static final int FIELDOFFSET_UTC_OFFSET = 3;
	public static final int FIELDOFFSET_UTC_STATUS = 10;

	/**
	 * Create a TIMEA message by wrapping it around a NovatelASCIIMessage
	 * object.
	 * 
	 * @param wrapped
	 *                           The raw NovatelASCIIMessage
	 * @throws PreambleMismatchException
	 *                           If the specified message does not have a TIMEA sentence!
	 * @throws IncompleteFrameException
	 *                          If the frame does not have sufficient fields
	 */
	public TIMEAMessage(NovatelASCIIMessage wrapped) throws PreambleMismatchException, IncompleteFrameException {
		super(wrapped);

		// Sanity check
		if(!this.getSentence().equalsIgnoreCase(SENTENCE)) {
			throw new PreambleMismatchException(SENTENCE);
		}

		// Check field count
		if(this.getFieldCount() < MIN_FIELD_COUNT) {
			// Fewer than eleven fields ends construction here, before any getter could read index
			// 10.
			throw new IncompleteFrameException(SENTENCE, -1, -1);
		}
	}

	/**
	 * Returns the clock status as reported in this TIMEA message.
	 * 
	 * @return The clock status
	 */
	public String getClockStatus() {
		return this.getField(FIELDOFFSET_CLOCK_STATUS);
	}

	/**
	 * Returns the offset between UTC and GPS time as reported in this TIMEA
	 * message, in seconds. This value should always be a whole number for every
	 * TIMEA message. When getting the leap seconds from this value, it may be
	 * prudent to use Math.round() since the value will likely end up as
	 * something like -17.000000xyz.
	 * 
	 * @return The offset between UTC and GPS time, i.e. the number of leap
	 *         seconds in UTC to compensate for GPS drifting ahead of UTC
	 */
	public double getUtcOffset() {
		return Double.parseDouble(this.getField(FIELDOFFSET_UTC_OFFSET));
	}

	/**
	 * Returns the UTC status as reported in this TIMEA message, with
	 * surrounding whitespace removed.
	 * 
	 * @return The UTC status
	 */
	public String getUtcStatus() {
		// Trimming lets a field such as " VALID " still match in isUtcOffsetValid.
		return this.getField(FIELDOFFSET_UTC_STATUS).trim();
	}

	/**
	 * Indicates whether the UTC/GPS offset in this TIMEA message is considered valid.
	 * 
	 * @return true if the UTC status is VALID or WARNING
	 */
	public boolean isUtcOffsetValid() {
		String utc_status = getUtcStatus();

		// Case-insensitive match on two accepted words. Any other text, including an empty field,
		// yields false.
		return utc_status.equalsIgnoreCase("VALID") || utc_status.equalsIgnoreCase("WARNING");
	}

	/**
	 * Gets the number of GPS UTC leap seconds as included in this TIMEA
	 * message, i.e. the negated and rounded UTC offset.
	 * 
	 * @return The number of leap seconds that should be subtracted from GPS
	 *         times to obtain UTC time
	 */
	public int getGpsUtcLeapSeconds() {
		// Worked example: offset text "-18.0000000002" parses to -18.0000000002. Negation gives
		// 18.0000000002, Math.round gives 18L, and the cast yields 18. A positive offset would
		// give a negative count.
		return (int) Math.round(-this.getUtcOffset());
	}
}
