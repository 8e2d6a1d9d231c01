/*
 * Wraps a NovatelASCIIMessage carrying TERRASTARSTATUSA status. The constructor accepts it only if
 * the sentence name matches exactly and the body holds five fields. Each getter passes the raw
 * text of one field to the matching enum's fromAscii factory, and converts again on each call, so
 * the enums alone decide how unknown text is handled.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.gps.novatel.enums.TerraStarDecoderDataSynchronizationState;
import nl.zendefen.core.gps.novatel.enums.TerraStarEnablement;
import nl.zendefen.core.gps.novatel.enums.TerraStarGeogatingStatus;
import nl.zendefen.core.gps.novatel.enums.TerraStarLocalAreaStatus;

public class TERRASTARSTATUSAMessage extends NovatelASCIIMessage {
	public static final String SENTENCE = "TERRASTARSTATUSA";
	
	/**
	 * Exact body size. It matches the "five parts" wording in the constructor's error text.
	 */
	public static final int FIELDCOUNT = 5;

	/**
	 * Zero-based getField indexes. Index 2 has a constant but is read by none of the getters
	 * below.
	 */
	public static final int FIELDOFFSET_ACCESS = 0;
	public static final int FIELDOFFSET_SYNC_STATE = 1;
	public static final int FIELDOFFSET_RESERVED = 2;
	public static final int FIELDOFFSET_LOCAL_AREA_STATUS = 3;
	public static final int FIELDOFFSET_GEOGATING_STATUS = 4;

	/**
	 * Create a TERRASTARSTATUSA message by wrapping around a NovatelASCIIMessage.
	 * @param message The backing NovatelASCIIMessage
	 */
	public TERRASTARSTATUSAMessage(NovatelASCIIMessage message) {
		super(message);

		// Case-sensitive comparison against SENTENCE, done on the argument before the field count
		// is checked.
		if(!message.getSentence().equals(SENTENCE)) {
			throw new IllegalArgumentException("This message is not a " + SENTENCE + " message!");
		}

		// Any count other than five, higher or lower, is rejected with IllegalArgumentException.
		if(this.getFieldCount() != FIELDCOUNT) {
			throw new IllegalArgumentException(SENTENCE + " messages must consist of five parts!");
		}
	}

	/**
	 * Gets the TerraStar access state reported in this TERRASTARSTATUSA message.
	 * This indicates whether the link is authorized to obtain data from the TerraStar correction
	 * service.
	 * 
	 * @return The access state
	 */
	public TerraStarEnablement getEnablement() {
		// The raw field text goes straight to TerraStarEnablement.fromAscii, with no trimming
		// here.
		return TerraStarEnablement.fromAscii(this.getField(FIELDOFFSET_ACCESS));
	}

	/**
	 * Gets the sync state of this TERRASTARSTATUSA message. This indicates whether a
	 * link to the TerraStar correction receiver is available, and if so, if it has
	 * synchronized with the correction datalink and is ready to use.
	 * 
	 * @return The sync state of this TERRASTARSTATUSA
	 */
	public TerraStarDecoderDataSynchronizationState getSyncState() {
		return TerraStarDecoderDataSynchronizationState.fromAscii(this.getField(FIELDOFFSET_SYNC_STATE));
	}

	/**
	 * Gets the local area status of this TERRASTARSTATUSA message. This
	 * determines whether the receiver will be able to make use of
	 * incoming TerraStar corrections.
	 * 
	 * @return The local area status of this TERRASTARSTATUSA
	 */
	public TerraStarLocalAreaStatus getLocalAreaStatus() {
		return TerraStarLocalAreaStatus.fromAscii(this.getField(FIELDOFFSET_LOCAL_AREA_STATUS));
	}

	/**
	 * Gets the geogating status of this TERRASTARSTATUSA message. Geogating is
	 * the process of only allowing authorized receivers to use a specific
	 * service. The geogating status indicates whether the receiver is allowed
	 * to make use of incoming TerraStar corrections.
	 * 
	 * @return The geogating status of this TERRASTARSTATUSA
	 */
	public TerraStarGeogatingStatus getGeogatingStatus() {
		return TerraStarGeogatingStatus.fromAscii(this.getField(FIELDOFFSET_GEOGATING_STATUS));
	}
}
