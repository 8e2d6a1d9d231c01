/*
 * Handles every NMEA sentence the platform delivers. RMC sentences set a smoothed
 * Globals.gpsTimeStamp, and every sentence updates Globals.currentNMEA under its lock. GGA
 * sentences push an RTK status to the worker's hub and trigger the GPS tagger. While recording
 * with the internal GPS/IMU, raw sentences go to the GPS log. For new sentences, the fix and float
 * indicators are then toggled from the current NMEA state.
 */
package nl.zendefen.smartpano.mms.listeners

import android.location.OnNmeaMessageListener
import android.util.Log
import android.view.View
import kotlin.math.abs
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication
import nl.zendefen.smartpano.Globals
import nl.zendefen.smartpano.activities.MainActivity
import nl.zendefen.smartpano.activities.config
import nl.zendefen.smartpano.activities.gpsLogger
import nl.zendefen.smartpano.mms.Logfile
import nl.zendefen.smartpano.mms.R
import nl.zendefen.smartpano.mms.worker.SmartPanoVideoWorker

open class NmeaListener(
        private var activity: MainActivity,
        private var worker: SmartPanoVideoWorker?): OnNmeaMessageListener {

    /**
     * The last sentence seen for each tag, where the tag is the text before the first comma.
     */
    private val messages: HashMap<String,String> = hashMapOf()
    /**
     * Created on the first GGA with a hub present, then reused with its fields overwritten each
     * time.
     */
    private var gpsIndication: GpsRtkStatusIndication? = null
    private var previousTime : Long = 0 // used to detect pauses or huge time differences between successive RMC logs
    private var previousGNSSTimestamp: Long  = 0
    private var skipCounter = 0 // used to make sure we still log after a certain amount of time

    override fun onNmeaMessage(message: String?, timestamp: Long) {
        if (message == null) return

        val hasGGA = message.contains("GGA")
        // Holding the currentNMEA lock makes the timestamp change and the NMEA update one step for
        // any code that synchronises on the same object.
        synchronized (Globals.currentNMEA) {
            // The differences between successive gps timestamps are checked here
            if (message.contains("RMC")) {
                // previousTime holds the last accepted or extrapolated time, so each interval is
                // measured from that value. From 10000, an RMC at 11200 is 200 ms off and becomes
                // 11000. One at 12150 is then 1150 apart and becomes 12000.
                val difference = timestamp - previousTime
                val approxSecond = 1000L

                // An interval that is 10..999 ms off from one second is treated as invalid
                // and the timestamp is extrapolated instead, at most 5 times in a row.
                if (abs(difference - approxSecond) >= 10 &&
                    abs(difference - approxSecond) < approxSecond && skipCounter < 5
                ) {
                    Log.d("GPS Timing: ","Interval between RMC Cycle: $difference is invalid!")
                    skipCounter++
                    Globals.gpsTimeStamp += approxSecond
                }
                else {
                    skipCounter = 0
                    // Reached when the interval is within 10 ms of a second, when it is 1000 ms
                    // off or more (as for the first sentence, measured from 0), or after 5 skips
                    // in a row.
                    Globals.gpsTimeStamp = timestamp
                }

                previousTime = Globals.gpsTimeStamp
                previousGNSSTimestamp = timestamp
            }

            Globals.currentNMEA.update(message, timestamp)
        }

        // If a NMEA location string was received, push the GPS status to the Hub
        if (hasGGA && worker?.hub != null) {

            if (gpsIndication == null) {
                gpsIndication = GpsRtkStatusIndication(worker?.id)
            }

            gpsIndication?.position?.latitude = Globals.currentNMEA.latitude
            gpsIndication?.position?.longitude = Globals.currentNMEA.longitude
            gpsIndication?.position?.hdop = Globals.currentNMEA.hdop
            // A quality above 0 counts as having GPS.
            gpsIndication?.hasGPS = Globals.currentNMEA.quality > 0

            worker?.hub?.sendRTKStatusUpdate(gpsIndication)
            // Triggered only for GGA sentences when a hub is present.
            Globals.gpsTagger.send_trigger()
        }

        // Logging
        if (Globals.recording) {
            if (config!!.useInternalGpsImu) {
                // Log the raw NMEA sentence to the GPS logfile
                gpsLogger.writeLine(message)
            }
        }

        // Process the message
        val parts = message.split(",")
        // Skip it if this very message is already stored for its sentence type
        if (messages.containsKey(parts[0]) && messages[parts[0]] === message) {
            return
        }
        // Save it
        messages[parts[0]] = message
        if (config!!.useInternalGpsImu) {
            toggleGpsIndicator()
        }
    }

    private fun toggleGpsIndicator(){
        val gpsFixView: View?   = activity.findViewById<View>(R.id.gps_fix)
        val gpsFloatView: View? = activity.findViewById<View>(R.id.gps_float)
        // Both views must exist in the activity layout; the !! throws when either is missing.
        if(Globals.currentNMEA.hasGpsFix()) showGpsFixIndicator(gpsFixView!!, gpsFloatView!!)
        else showGpsFloatIndicator(gpsFixView!!, gpsFloatView!!)
    }

    private fun showGpsFixIndicator(gpsFixIndicator: View,gpsFloatIndicator: View){
        gpsFixIndicator.visibility = View.VISIBLE
        gpsFloatIndicator.visibility = View.INVISIBLE
    }

    private fun showGpsFloatIndicator(gpsFixIndicator: View,gpsFloatIndicator: View){
        gpsFixIndicator.visibility = View.INVISIBLE
        gpsFloatIndicator.visibility = View.VISIBLE
    }
}
