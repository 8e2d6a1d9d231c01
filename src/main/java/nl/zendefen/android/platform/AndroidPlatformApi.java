/*
 * Answers IPlatformApi queries about the running Android device by reading the static
 * android.os.Build fields at call time, and keeps no state of its own. Each getter maps one
 * interface property to one Build field. The serial number is the exception: it prefers the
 * runtime Build.getSerial() call on API 26 and later and falls back to the static Build.SERIAL
 * field.
 */
package nl.zendefen.android.platform;

import android.os.Build;

import java.util.Date;

import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IPlatformApi;

public class AndroidPlatformApi implements IPlatformApi {


    private static final String logtag = "AndroidPlatformApi";

    // --------------------------- Ctor ------------------------------------


    public AndroidPlatformApi() {


    }

    // --------------------------- IPlatformApi ------------------------------------

    @Override
    public OSFamily getOSFamily() {
        return OSFamily.Android;
    }

    @Override
    public String getOSName() {
        // Returns the same CODENAME value that getOSVersionName returns.
        return Build.VERSION.CODENAME;
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getOSVersionName(){
        return Build.VERSION.CODENAME;
    }

    @Override
    public String getHardwareSerialNumber() {

        // Build.getSerial exists only from API 26, so older devices read only the static field. On
        // API 26 and later, getSerial throws SecurityException when the app lacks the phone-state
        // permission. The catch logs that and falls through to Build.SERIAL instead of propagating
        // it.
        if( Build.VERSION.SDK_INT >= 26 ) {
            try {
                return Build.getSerial();
            }
            catch (Exception e) {

                //  We failed to retrieve serial number via Build.getSerial(), we're not supposed
                //  to get an exception here. But just in case

                Logger.warning(logtag, "Failed to get device serial number via Build.getSerial()! " + e);
                Logger.debug(logtag, "Attempting to get serial number from SERIAL static const field");
            }
        }

        return Build.SERIAL;
    }

    @Override
    public String getHardwareBrand() {
        return Build.BRAND;
    }

    @Override
    public String getHardwareDevice() {
        return Build.DEVICE;
    }

    @Override
    public String getHardwareBootloaderVersion() {
        return Build.BOOTLOADER;
    }

    @Override
    public Date getHardwareBuildTime() {
        // Build.TIME holds milliseconds since the Unix epoch, which is the unit the Date
        // constructor expects.
        return new Date(Build.TIME);
    }

    @Override
    public String getHardwareFingerprint() {
        return Build.FINGERPRINT;
    }

    @Override
    public String getHardwareId() {
        return Build.ID;
    }

    @Override
    public String getHardwareDisplayName() {
        return Build.DISPLAY;
    }

    @Override
    public String getHardwareManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getHardwareProductName() {
        return Build.PRODUCT;
    }

}
