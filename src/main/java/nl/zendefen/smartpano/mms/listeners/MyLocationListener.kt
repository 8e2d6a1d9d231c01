/*
 * Receives platform location fixes and stores each one in Globals.latestGps. It triggers the GPS
 * tagger when the internal GPS/IMU is configured. It also rebuilds GGA and VTG NMEA sentences from
 * each fix, logging the GGA body for debugging.
 */
package nl.zendefen.smartpano.mms.listeners

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import kotlin.math.roundToInt
import nl.zendefen.smartpano.Globals
import nl.zendefen.smartpano.activities.config
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class MyLocationListener : LocationListener{
    override fun onLocationChanged(loc: Location) {
        val fixNanos = loc.elapsedRealtimeNanos
        var longitude = loc.longitude
        var latitude = loc.latitude
        // Location.time is in milliseconds; the division yields whole seconds.
        val timestamp = loc.time / 1000
        // Converts m/s to km/h with one decimal: 5.55 m/s times 36 is 199.8, which rounds to 200,
        // and dividing by 10 gives 20.0.
        val speed: Float = (loc.speed * 36).roundToInt() / 10f
        val heading: Double = loc.bearing.toDouble()

        //Update global gps
        Globals.latestGps.setValue(
                latitude,
                longitude,
                timestamp,
                fixNanos,
                loc.altitude,
                speed,
                heading
        )

        // If external GPS is used, this call is made from the function onNmeaMessage
        if (config!!.useInternalGpsImu) {
            // config must be non-null before fixes arrive, because the check above dereferences it
            // with !!.
            Globals.gpsTagger.send_trigger()
        }


        // Generate NMEA sentences for debugging
        val dt = DateTime(loc.time).toDateTime(DateTimeZone.UTC)
        val latDir: String
        // NMEA writes absolute values followed by a hemisphere letter, so negative coordinates are
        // flipped here before formatting.
        latDir = if (latitude >= 0.0) {
            "N"
        } else {
            latitude *= -1.0
            "S"
        }

        val lonDir: String
        lonDir = if (longitude >= 0.0) {
            "E"
        } else {
            longitude *= -1.0
            "W"
        }

        // Degrees and decimal minutes without separator, e.g. 00512.3456
        val lonString: String = StringBuilder(Location.convert(longitude, Location.FORMAT_MINUTES)).apply {
            // When the minutes have one digit (the dot two places after the colon), a zero is
            // inserted, then the colon is removed. "5:12.34567" becomes "512.34567", and
            // padStart(11) makes "00512.34567".
            if (this.indexOf('.') - this.indexOf(':') == 2) insert(this.indexOf(':') + 1, '0')
            if (this.indexOf(':') != -1) deleteCharAt(this.indexOf(':'))
        }.toString().padStart(11, '0')

        // Same steps as for longitude, but padded to 10 characters for one fewer degree digit.
        val latString: String = StringBuilder(Location.convert(latitude, Location.FORMAT_MINUTES)).apply {
            if (this.indexOf('.') - this.indexOf(':') == 2) insert(this.indexOf(':') + 1, '0')
            if (this.indexOf(':') != -1) deleteCharAt(this.indexOf(':'))
        }.toString().padStart(10, '0')

        // UTC time as hhmmss with fixed hundredths, so 09:05:07 gives "090507.00".
        val timeString: String = "${dt.hourOfDay.toString().padStart(2, '0')}" +
                                 "${dt.minuteOfHour.toString().padStart(2, '0')}" +
                                 "${dt.secondOfMinute.toString().padStart(2, '0')}" +
                                      ".00"

        // Generate GGA sentence based on current GPS solution
        // Only time, position and altitude come from the fix; the remaining fields are constant
        // text.
        var body: String = "GNGGA," + timeString + "," + latString + "," + latDir + "," + lonString + "," + lonDir + ",1,05,2.5,${loc.altitude},M,43000,M,,"
        var checksum = 0
        // The checksum is the XOR of every body character, which excludes the leading $ and the *.
        // It is written in upper-case hex.
        for (i in body.indices) {
            checksum = checksum.xor(body[i].code)
        }

        var messageString = "$" + body + "*" + checksum.toString(16).uppercase() + "\n"
        Log.d(javaClass.simpleName, body)

        // Generate VTG sentence based on current GPS solution
        body = "GNVTG,${Math.round(heading * 100.0) / 100f},T,,M,,N,$speed,K,A"
        // The heading was rounded to two decimals, so 123.456 gives 123.46. The VTG checksum is
        // computed the same way as for GGA.
        checksum = 0
        for (i in body.indices) {
            checksum = checksum.xor(body[i].code)
        }
        messageString = "$" + body + "*" + checksum.toString(16).uppercase() + "\n"
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

    }

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }
}
