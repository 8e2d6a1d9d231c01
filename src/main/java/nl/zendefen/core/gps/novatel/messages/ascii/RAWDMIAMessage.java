package nl.zendefen.core.gps.novatel.messages.ascii;

import nl.zendefen.core.utils.Hex;

public class RAWDMIAMessage extends NovatelASCIIMessage {
	public static final String SENTENCE = "RAWDMIA";
	
	public static final int FIELDCOUNT = 5;

	public static final int FIELDOFFSET_DMI1 = 0;
	public static final int FIELDOFFSET_DMI2 = 1;
	public static final int FIELDOFFSET_DMI3 = 2;
	public static final int FIELDOFFSET_DMI4 = 3;
	public static final int FIELDOFFSET_MASK = 4;

	public static final int MASKBIT_DMI1 = 0;
	public static final int MASKBIT_DMI2 = 1;
	public static final int MASKBIT_DMI3 = 2;
	public static final int MASKBIT_DMI4 = 3;

	/**
	 * Create a RAWDMIA message by wrapping it around a NovatelASCIIMessage object
	 * @param message The raw NovatelASCIIMessage
	 */
	public RAWDMIAMessage(NovatelASCIIMessage message) {
		super(message);

		// Sanity check
		if(!message.getSentence().equalsIgnoreCase(SENTENCE)) {
			throw new IllegalArgumentException("This message is not a " + SENTENCE + " message!");
		}

		if(this.getFieldCount() != FIELDCOUNT) {
			throw new IllegalArgumentException(SENTENCE + " messages must always consist of " + FIELDCOUNT + " fields!");
		}
	}

	/**
	 * Gets the DMI1 count as contained within this RAWDMIA message.
	 * 
	 * @return The DMI1 count
	 */
	public long getDMI1Count() {
		return Long.parseLong(this.getField(FIELDOFFSET_DMI1));
	}

	/**
	 * Gets the DMI2 count as contained within this RAWDMIA message.
	 * 
	 * @return The DMI2 count
	 */
	public long getDMI2Count() {
		return Long.parseLong(this.getField(FIELDOFFSET_DMI2));
	}

	/**
	 * Gets the DMI3 count as contained within this RAWDMIA message.
	 * 
	 * @return The DMI3 count
	 */
	public long getDMI3Count() {
		return Long.parseLong(this.getField(FIELDOFFSET_DMI3));
	}

	/**
	 * Gets the DMI4 count as contained within this RAWDMIA message.
	 * 
	 * @return The DMI4 count
	 */
	public long getDMI4Count() {
		return Long.parseLong(this.getField(FIELDOFFSET_DMI4));
	}
	
	/**
	 * Gets the active mask as contained within this RAWDMIA message.
	 * 
	 * @return The active mask
	 */
	public int getActiveMask() {
		return Hex.decodeHexInt(this.getField(FIELDOFFSET_MASK));
	}

	/**
	 * Gets whether a certain DMI connector is active according to the active mask
	 * as contained within this RAWDMIA message. The mask bits are defined as the 
	 * MASKBIT_DMIx constants.
	 * 
	 * @param mask_bit The DMI mask bit to check
	 * @return true if the selected DMI connector is active, false otherwise
	 */
	public boolean isInputActive(int mask_bit) {
		int mask = this.getActiveMask();
		mask &= (1 << mask_bit);
		return mask != 0;
	}

	/**
	 * Gets the DMI count as indicated by a mask bit. The mask bits are defined
	 * as the MASKBIT_DMIx constants.
	 * 
	 * @param mask_bit The mask bit of the DMI connector
	 * @return The value of the DMI connector, or null if the connector is deactivated
	 */
	public Long getCountIfActive(int mask_bit) {
		if(!this.isInputActive(mask_bit)) return null;

		switch(mask_bit) {
		case MASKBIT_DMI1:
			return this.getDMI1Count();
		case MASKBIT_DMI2:
			return this.getDMI2Count();
		case MASKBIT_DMI3:
			return this.getDMI3Count();
		case MASKBIT_DMI4:
			return this.getDMI4Count();
		default:
			throw new IllegalArgumentException("Not a DMI mask bit: " + mask_bit);
		}
	}
}
