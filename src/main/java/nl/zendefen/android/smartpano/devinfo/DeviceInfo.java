/*
 * Static helpers that gather device information from the settings directory and from Android's
 * Build fields. Common properties come from the cached CommonProperties instance. Camera
 * parameters are read afresh from param.txt on every call, and the serial number comes straight
 * from Build.SERIAL.
 */
package nl.zendefen.android.smartpano.devinfo;

import android.os.Build;

import java.io.File;
import java.io.IOException;

import nl.zendefen.core.io.Utils;

public class DeviceInfo {

	public static final String SETTINGS_ROOT = "/efs";

	// ---------------------------------------------------------------

	// Get the properties from /efs/common.properties.	
	public static CommonProperties getCommonProperties() throws IOException {
		return CommonProperties.get();
	}
	
	// ---------------------------------------------------------------

	// Get the params from /efs/param.txt.
	public static String getCameraParams() throws IOException {
		return Utils.readAllText(new File(new File(SETTINGS_ROOT), "param.txt"), 4096);
	}

	// ---------------------------------------------------------------

	public static String getDeviceName() throws IOException {
		return getCommonProperties().getDeviceName();
	}

	public static String getDeviceSerialNumber() {
		return Build.SERIAL;
	}
}
