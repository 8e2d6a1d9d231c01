/*
 * Wraps a NovatelASCIIMessage carrying TERRASTARINFOA subscription data. The constructor rejects
 * it unless the sentence name matches exactly, case included, and the body has ten fields. Each
 * getter reads one field by its FIELDOFFSET index on each call and converts it into an enum, a
 * bitfield mask, a number or a Date. getServiceEndDate combines the separate day and year getters
 * into a single point in time.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Calendar;
import java.util.Date;

import nl.zendefen.core.gps.novatel.bitfields.TerraStarSubscriptionDetailsMask;
import nl.zendefen.core.gps.novatel.enums.TerraStarRegionRestriction;
import nl.zendefen.core.gps.novatel.enums.TerraStarSubscriptionType;
import nl.zendefen.core.timing.Constants;
import nl.zendefen.core.utils.Hex;

public class TERRASTARINFOAMessage extends NovatelASCIIMessage {
	public static final String SENTENCE = "TERRASTARINFOA";
	
	/**
	 * Exact body size. All ten offsets below lie in the range 0 to 9.
	 */
	public static final int FIELDCOUNT = 10;
	
	/**
	 * Zero-based indexes passed to getField.
	 */
	public static final int FIELDOFFSET_PRODUCT_ACTIVATION_CODE = 0;
	public static final int FIELDOFFSET_SUBSCRIPTION_TYPE = 1;
	public static final int FIELDOFFSET_SUBSCRIPTION_PERMISSIONS = 2;
	public static final int FIELDOFFSET_SERVICE_END_DAY = 3;
	public static final int FIELDOFFSET_SERVICE_END_YEAR = 4;
	public static final int FIELDOFFSET_RESERVED = 5;
	public static final int FIELDOFFSET_REGION_RESTRICTION = 6;
	public static final int FIELDOFFSET_CENTER_POINT_LATITUDE = 7;
	public static final int FIELDOFFSET_CENTER_POINT_LONGITUDE = 8;
	public static final int FIELDOFFSET_RADIUS = 9;

	/**
	 * Create a TERRASTARINFOA message by wrapping around a NovatelASCIIMessage object.
	 * @param message The raw NovatelASCIIMessage
	 */
	public TERRASTARINFOAMessage(NovatelASCIIMessage message) {
		super(message);
		
		// String.equals is case-sensitive, so a sentence reported as "terrastarinfoa" is rejected.
		// This check runs before the field count is looked at.
		if(!message.getSentence().equals(SENTENCE)) {
			throw new IllegalArgumentException("This message is not a " + SENTENCE + " message!");
		}
		
		if(this.getFieldCount() != FIELDCOUNT) {
			throw new IllegalArgumentException(SENTENCE + " messages must have a field count of " + FIELDCOUNT + "!");
		}
	}

	/**
	 * Gets the product activation code included in this TERRASTARINFOA message.
	 * @return The product activation code
	 */
	public String getProductActivationCode() {
		return this.getField(FIELDOFFSET_PRODUCT_ACTIVATION_CODE);
	}
	
	/**
	 * Gets the subscription type included in this TERRASTARINFOA message.
	 * @return The subscription type
	 */
	public TerraStarSubscriptionType getSubscriptionType() {
		return TerraStarSubscriptionType.fromAscii(this.getField(FIELDOFFSET_SUBSCRIPTION_TYPE));
	}
	
	/**
	 * Gets the subscription permissions included in this TERRASTARINFOA message.
	 * @return The subscription permissions
	 */
	public TerraStarSubscriptionDetailsMask getSubscriptionPermissions() {
		// The whole int from Hex.decodeHexInt is passed on without a narrowing cast, unlike the
		// byte-sized masks in the position messages.
		return new TerraStarSubscriptionDetailsMask(Hex.decodeHexInt(this.getField(FIELDOFFSET_SUBSCRIPTION_PERMISSIONS)));
	}
	
	/**
	 * Gets the day number when the service expires according to this TERRASTARINFOA message.
	 * It is counted in days from the 1st of January of the service end year.
	 * 
	 * @return The service end day number
	 */
	public long getServiceEndDay() {
		// Long.parseLong accepts only whole-number text. Anything else throws
		// NumberFormatException.
		return Long.parseLong(this.getField(FIELDOFFSET_SERVICE_END_DAY));
	}
	
	/**
	 * Gets the year when the service expires according to this TERRASTARINFOA message.
	 * 
	 * @return The service end year
	 */
	public long getServiceEndYear() {
		return Long.parseLong(this.getField(FIELDOFFSET_SERVICE_END_YEAR));
	}

	/**
	 * Gets the date when the service ends, calculated from the day and year numbers, and
	 * returns this as a Date object.
	 * @return The Date represented by this value
	 */
	public Date getServiceEndDate() {
		long year = this.getServiceEndYear();
		long day = this.getServiceEndDay();
		
		// Builds local midnight on 1 January of the end year. This Date constructor takes the year
		// as an offset from 1900 (2025 is passed as 125) and a zero-based month.
		Date d = new Date((int) (year - 1900), Calendar.JANUARY, 1, 0, 0);
		// Adds whole days as 86,400,000 ms each. For year 2025 and day 31 the result is 1 February
		// 2025 00:00 local time, so day 0 maps to 1 January itself.
		long new_offset = d.getTime() + day * Constants.MILLIS_IN_DAY;
		d.setTime(new_offset);
		
		return d;
	}

	/**
	 * Gets the region restriction included in this TERRASTARINFOA message.
	 * @return The region restriction
	 */
	public TerraStarRegionRestriction getRegionRestriction() {
		return TerraStarRegionRestriction.fromAscii(this.getField(FIELDOFFSET_REGION_RESTRICTION));
	}

	/**
	 * Gets the center point latitude as included in this TERRASTARINFOA message, in decimal degrees.
	 * 
	 * @return The latitude
	 */
	public float getCenterpointLatitudeDegrees() {
		// Float.parseFloat on each call; malformed text throws NumberFormatException.
		return Float.parseFloat(this.getField(FIELDOFFSET_CENTER_POINT_LATITUDE));
	}

	/**
	 * Gets the center point longitude as included in this TERRASTARINFOA message, in decimal degrees.
	 * 
	 * @return The longitude
	 */
	public float getCenterpointLongitudeDegrees() {
		return Float.parseFloat(this.getField(FIELDOFFSET_CENTER_POINT_LONGITUDE));
	}

	/**
	 * Gets the radius of the coverage area included in this TERRASTARINFOA message, in kilometres.
	 * @return The radius
	 */
	public long getRadiusKilometres() {
		// Parsed as a whole number, so a fractional radius such as "10.5" throws
		// NumberFormatException.
		return Long.parseLong(this.getField(FIELDOFFSET_RADIUS));
	}
}
