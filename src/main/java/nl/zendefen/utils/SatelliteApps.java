/*
 * Gives access to four satellite packages, each wrapped in an ExternalApp created lazily and
 * cached per instance, and stops or starts them as a group. Stopping force-stops each package in a
 * fixed order and aborts on the first failure. Starting snapshots the running services once, then
 * tries each app in its own try block so one failure is logged without blocking the rest; apps
 * already running, judged by process name, are skipped, except MMS services, whose start request
 * is sent on every call.
 */
package nl.zendefen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;

/**
 * A collection of helper methods to stop and start the satellite applications.
 */
public class SatelliteApps {

    private static final String logtag = "SmartPanoUtils";
    public static final String PACKAGE_MMS_SERVICES = "com.termux";
    public static final String PACKAGE_MANAGEMENT_APPLICATION = "nl.zendefen.smartpano.management";
    public static final String PACKAGE_SERIAL_LOGGER_LEGACY = "nl.zendefen.mms.serial_logger";
    public static final String PACKAGE_SERIAL_LOGGER_V2 = "nl.zendefen.seriallogger";

    /**
     * Created on first use by the matching getter; null until then.
     */
    private ExternalApp app_mms_services;
    private ExternalApp app_serial_logger_legacy;
    private ExternalApp app_serial_logger_v2;
    private ExternalApp app_management;

    private final Context context;

    public SatelliteApps(Context context) {
        this.context = Objects.requireNonNull(context);
    }

    public ExternalApp getMMSServices() {
        if (this.app_mms_services == null) {
            this.app_mms_services = new ExternalApp(context, PACKAGE_MMS_SERVICES);
        }
        return this.app_mms_services;
    }

    public ExternalApp getLegacySerialLogger() {
        if (this.app_serial_logger_legacy == null) {
            this.app_serial_logger_legacy = new ExternalApp(context, PACKAGE_SERIAL_LOGGER_LEGACY);
        }
        return this.app_serial_logger_legacy;
    }

    public ExternalApp getModernSerialLogger() {
        if (this.app_serial_logger_v2 == null) {
            this.app_serial_logger_v2 = new ExternalApp(context, PACKAGE_SERIAL_LOGGER_V2);
        }
        return this.app_serial_logger_v2;
    }

    public ExternalApp getManagementApplication() {
        if (this.app_management == null) {
            this.app_management = new ExternalApp(context, PACKAGE_MANAGEMENT_APPLICATION);
        }
        return this.app_management;
    }

    /**
     * Order is MMS services, modern logger, legacy logger, management app; an exception from
     * forceStop leaves the later packages untouched.
     */
    public void stopSatelliteApps() throws Exception {
        Logger.debug(logtag, "Stopping satellite apps");
        getMMSServices().forceStop();
        getModernSerialLogger().forceStop();
        getLegacySerialLogger().forceStop();
        getManagementApplication().forceStop();
    }

    public void startSatelliteApps() {
        try {
            Logger.debug(logtag, "Starting satellite apps");
            PackageManager pm = context.getPackageManager();
            ActivityManager am = context.getSystemService(ActivityManager.class);
            // Integer.MAX_VALUE asks for all running services; this single list is used for every
            // check below, so a service started in this call is not seen by later checks.
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

            // ensure MMS Services running
            try {
                Logger.debug(logtag, "Starting MMS services");
                Intent intent = new Intent();
                intent.setClassName(PACKAGE_MMS_SERVICES, "com.termux.mms.MMSService");
                intent.setAction(null);
                context.startService(intent);
            } catch (Exception ex) {
                // Failures are logged with the exception's toString and not rethrown, so starting
                // continues with the next app.
                Logger.error(logtag, "Failed to start MMS services! " + ex);
            }

            //  ensure legacy Serial Logger
            try {
                // Compares each running service's process name, ignoring case, to the package
                // name; any match skips the start.
                if (!services.stream().anyMatch(p -> p.process.equalsIgnoreCase(PACKAGE_SERIAL_LOGGER_LEGACY))) {
                    Logger.debug(logtag, "Starting legacy serial logger");
                    Intent intent = new Intent();
                    // Service class names are built from the package name plus a fixed suffix.
                    intent.setClassName(PACKAGE_SERIAL_LOGGER_LEGACY, PACKAGE_SERIAL_LOGGER_LEGACY + ".SerialService");
                    intent.setAction(null);
                    context.startService(intent);
                }
            } catch (Exception ex) {
                Logger.error(logtag, "Failed to start legacy serial logger! " + ex);
            }

            // ensure Management app running
            try {
                if (!services.stream().anyMatch(p -> p.process.equalsIgnoreCase(PACKAGE_MANAGEMENT_APPLICATION))) {
                    Logger.debug(logtag, "Starting management worker");
                    Intent intent = new Intent();
                    intent.setClassName(PACKAGE_MANAGEMENT_APPLICATION, PACKAGE_MANAGEMENT_APPLICATION + ".service.ManagementService");
                    intent.setAction(null);
                    context.startService(intent);
                }
            } catch (Exception ex) {
                Logger.error(logtag, "Failed to start management app! " + ex);
            }

            // ensure Serial Logger V2 running
            try {
                if (!services.stream().anyMatch(p -> p.process.equalsIgnoreCase(PACKAGE_SERIAL_LOGGER_V2))) {
                    Logger.debug(logtag, "Starting serial logger");
                    // The V2 logger is started through its launcher activity rather than a
                    // service; when the package has no launch intent, nothing is started and
                    // nothing is logged.
                    Intent launchIntent = pm.getLaunchIntentForPackage(PACKAGE_SERIAL_LOGGER_V2);
                    if (launchIntent != null) {
                        context.startActivity(launchIntent);
                    }
                }
            } catch (Exception ex) {
                Logger.error(logtag, "Failed to start serial logger! " + ex);
            }
        } catch (Exception ex) {
            // Only failures outside the per-app blocks reach here, such as getting the running
            // services; they are logged at debug level and not rethrown.
            Logger.debug( logtag, String.format( "\"Could not finish executing starting satellite apps!\" %s", ex.getMessage() ) );
        }
    }
}
