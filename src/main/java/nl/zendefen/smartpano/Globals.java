/*
 * Shared static state for the app, such as control, CPU, battery, disk, GPS and recording status,
 * read and written directly by other classes. Fields marked volatile get cross-thread visibility
 * for single reads and writes. The others have no such guarantee, and their object fields are
 * created when the class loads.
 */
package nl.zendefen.smartpano;

import nl.zendefen.smartpano.activities.gpsSync;
import nl.zendefen.smartpano.mms.Control;
import nl.zendefen.smartpano.mms.GPSTagger;
import nl.zendefen.smartpano.mms.NMEA;
import nl.zendefen.smartpano.mms.Status;

/**
 * Globals file to store global stuff, such as GPS coordinates and system state
 * values.
 */
public class Globals {
    /**
     * The private constructor blocks instances, so all access goes through the static fields.
     */
    private Globals() {
    }

    //----------------------------------------------------------------
    public static final float gpsMinDistanceInterval = 0.001f;
    public static final long gpsMinTimeInterval = 1;

    // Control
    public static Control control = new Control();

    // CPU
    public static int CPULoad = 0;
    public static float CPUTemp = 0;

    // Battery
    public static int batLevel = 0;
    public static int batLevelPrevious = 0;
    public static int batTemperature = 0;
    public static boolean batCharge = false;

    // Disk space
    public static volatile double diskTotal = 0;
    public static volatile double diskRemain = 0;
    public static volatile int diskRemainPercentage = 0;
    public static volatile int diskUsagePercentage = 0;
    public static volatile int numRecordings = 0;

    public static volatile String storageType="Internal";
    public static volatile String storageMountTarget="";

    // System Status
    public static volatile int systemStatus;
    public static volatile String systemStatusMessage = "";

    // GPS / NMEA
    public static volatile String gpsString = "";
    public static NMEA currentNMEA = new NMEA();

    // GPS
    public static gpsSync latestGps = new gpsSync();
    /**
     * Stays null until assigned, so readers must handle null.
     */
    public static Status sysStatus = null;

    // SmartPano specific
    public static volatile boolean recording = false;
    public static long lastExternalGPSNanoTime = 0;
    public static long lastRecordingFileSizeCheck = 0;
    public static long mLastRecordingTime = 0;
    public static long gpsTimeStamp = 0;
    /**
     * A plain Object serves only as a monitor, and logJsonMessage is neither volatile nor final.
     */
    public static Object logJsonMessageLock = new Object();
    public static String logJsonMessage = "";
    public static GPSTagger gpsTagger = new GPSTagger();
}
