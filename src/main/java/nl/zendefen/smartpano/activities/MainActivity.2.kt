/*
 * Holds process-wide state as top-level properties of this package, so any class can reach the
 * handler, location, battery and alarm services, the listeners, the two log files and the
 * recording service without passing them around. The lateinit entries must be assigned before
 * their first read, or Kotlin throws UninitializedPropertyAccessException. The nullable ones start
 * as null, and readers must handle that.
 */
package nl.zendefen.smartpano.activities

import android.app.AlarmManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler

import nl.zendefen.smartpano.RecorderService
import nl.zendefen.smartpano.mms.Logfile
import nl.zendefen.smartpano.mms.listeners.NmeaListener
import nl.zendefen.smartpano.mms.listeners.SensorListener
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorkerConfig

internal val logtag = "MainActivity"           // log tag used for Android Logger

lateinit var mHandler      : Handler                               // Handler used for periodic updates
lateinit var locationManager : LocationManager                     // LocationManager used to retrieve GPS information
lateinit var locationListener: LocationListener
lateinit var nmeaListener    : NmeaListener                        // NMEA messages (GPS sentences) listener
lateinit var batManager      : BatteryManager
lateinit var alarmManager    : AlarmManager
lateinit var runtime         : Runtime

var  defaultVideoDataSource = "SensorFused"                        // Default video data source option
val  gpsLogger = Logfile()                                         // General GPS log file
val  smdLogger = Logfile()                                         // Zendefen compatible log file
lateinit var sensorListener  : SensorListener                      // Sensor listener
var  config : SmartPanoVideoWorkerConfig? = null                   // Chosen config interface
var  logfile : AutoCloseable? = null                               // File which keeps logs
/**
 * Control reads this on every call, so its methods act on whichever service was last stored here.
 */
var  recorderService : RecorderService? = null                     // Reference to the recording service
