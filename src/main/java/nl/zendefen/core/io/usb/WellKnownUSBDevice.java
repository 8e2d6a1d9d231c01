/*
 * Holds a fixed table of USB vendor and product ID pairs, each tagged with an internal identifier
 * string and a description. Callers look up an entry by its ID pair, or ask which of the three
 * identifiers an entry carries.
 */
package nl.zendefen.core.io.usb;

import java.util.Arrays;
import java.util.Objects;

public class WellKnownUSBDevice {

	public static final String SMD_IDENTIFIER_XSENS = "xsens";
	public static final String SMD_IDENTIFIER_NOVATEL = "novatel";
	public static final String SMD_IDENTIFIER_UBLOX = "ublox";

	
	/**
	 * The first match in array order wins in findByVidPid.
	 */
	private static final WellKnownUSBDevice[] wellKnownGPSDevices = {
		// xsens
		new WellKnownUSBDevice(0x2639, 0x0301, SMD_IDENTIFIER_XSENS, "MTi USB Converter Virtual COM port"),
		new WellKnownUSBDevice(0x2639, 0x0300, SMD_IDENTIFIER_XSENS, "MTi USB Converter"),
		new WellKnownUSBDevice(0x0403, 0x6015, SMD_IDENTIFIER_XSENS, "FT230X Basic UART"),
		
		// ublox
		new WellKnownUSBDevice(0x1546, 0x01A9, SMD_IDENTIFIER_UBLOX, "u-blox GNSS receiver"	),	
		
		// novatel
		new WellKnownUSBDevice(1027, 24577, SMD_IDENTIFIER_NOVATEL, "novatel"),
	};
	
	public final int vendorId;
	public final int productId;
	/**
	 * Compared with equals against the identifier constants by the is methods, so it must be one
	 * of those strings for any of them to return true.
	 */
	public final String smd_internal_identifier;
	public final String description;
	
	public WellKnownUSBDevice(int vendorId, int productId, String smd_internal_identifier, String description) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.smd_internal_identifier = Objects.requireNonNull(smd_internal_identifier);
		this.description = Objects.requireNonNull(description);
	}

		
	public static WellKnownUSBDevice[] getWellKnownGPSDevices() {
		// Returns a shallow copy, so callers can reorder their own array but not the table; the
		// entries' fields are final anyway.
		return Arrays.copyOf(wellKnownGPSDevices, wellKnownGPSDevices.length);
	}
	
	
	/**
	 * @return WellKownGPSDevice if found, otherwise null
	 */
	public static WellKnownUSBDevice findByVidPid(int vid, int pid) {
		for (WellKnownUSBDevice wltDev : wellKnownGPSDevices) {
			// Both IDs must match; when no entry matches, the method returns null.
			if (wltDev.productId == pid && wltDev.vendorId == vid) {
				return wltDev;
			}
		}
		
		return null;
	}
	
	
	public boolean isUblox() {
		return this.smd_internal_identifier.equals(SMD_IDENTIFIER_UBLOX);
	}
	

	public boolean isXSens() {
		return this.smd_internal_identifier.equals(SMD_IDENTIFIER_XSENS);
	}
	
	
	public boolean isNovatel() {
		return this.smd_internal_identifier.equals(SMD_IDENTIFIER_NOVATEL);
	}
}
