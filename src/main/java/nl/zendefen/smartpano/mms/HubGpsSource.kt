/*
 * Filters and decodes $SMD lines relayed by the hub into Fix values. parse trims the line, lets
 * the caller's isOwnLine callback veto it, drops any checksum after '*', and splits on commas. It
 * reads the fields through f, which skips the sentence id. It runs the rejection checks in a fixed
 * order and only then builds a Fix, handing the timestamp fields to utcMillis. utcMillis can also
 * be called on its own with the same date and time rules.
 */
package nl.zendefen.smartpano.mms

import java.util.Calendar
import java.util.TimeZone

/**
 * Helpers for ingesting positions forwarded by the MMS hub (`$SMD` sentences) as an
 * alternative GPS source.
 *
 * [HubGpsSource.parse] turns a raw NMEA line into a [Fix], and [HubGpsSource.utcMillis]
 * decodes and validates the `$SMD` date/time fields. Neither has side effects.
 */
object HubGpsSource {

    /** Source marker identifying the hub. */
    const val SOURCE_ID = "hub"

    // `\$SMD` field indices, counted after the sentence id: 0 event number, 5 latitude,
    // 6 longitude, 7 altitude, 8 day, 9 month, 10 year, 11 time, 17 HDOP, 18 satellites,
    // 25 fix quality.
    private const val EVENT_NUMBER = 0
    private const val LATITUDE = 5
    private const val LONGITUDE = 6
    private const val ALTITUDE = 7
    private const val DAY = 8
    private const val MONTH = 9
    private const val YEAR = 10
    private const val TIME = 11
    private const val HDOP = 17
    private const val SATELLITES = 18
    private const val FIX_QUALITY = 25
    // Field 29: frame PTS. A non-zero value marks a frame-linked fix, which is rejected.
    private const val FRAME_PTS = 29
    // Field 31: source marker. Lines carrying SOURCE_ID here are rejected.
    private const val EXTERNAL_SENSOR_ID = 31

    /**
     * A GPS fix forwarded by the hub. Only [latitude] and [longitude] are mandatory; everything
     * else is optional depending on what the hub chose to include in the `\$SMD` sentence.
     */
    data class Fix(
            val latitude: Float,
            val longitude: Float,
            val altitude: Float?,
            val hdop: Float?,
            val satellites: Int?,
            val fixQuality: Int?,
            val utcMillis: Long?
    )

    /**
     * Parse one raw NMEA line from the hub. Returns a [Fix] only for a `$SMD` sentence that
     * [isOwnLine] does not claim, has an empty event number, an absent or zero frame PTS, no
     * hub source marker, a non-zero in-range position and no non-positive fix quality;
     * returns null for anything else.
     */
    fun parse(line: String?, isOwnLine: (String) -> Boolean = { false }): Fix? {
        if (line == null) return null
        val clean = line.trim()
        if (!clean.startsWith("$")) return null
        if (isOwnLine(clean)) return null

        val payload = clean.substringBefore('*')
        val fieldsAll = payload.split(',')
        // Only the end of the id is checked, so any id whose last three letters are SMD passes.
        if (fieldsAll.isEmpty() || !fieldsAll.first().endsWith("SMD")) return null

        // Index 5 reads fieldsAll[6], since fieldsAll[0] is the id. A missing trailing field reads
        // as an empty string, so a short line gives null optional values instead of failing, and
        // an absent event number counts as empty.
        fun f(index: Int) = fieldsAll.getOrNull(index + 1)?.trim().orEmpty()
        // Only lines with an empty event number field are accepted.
        if (f(EVENT_NUMBER).isNotEmpty()) return null
        // Frame-linked fixes carry a non-zero frame PTS and are not accepted.
        val framePts = f(FRAME_PTS).toDoubleOrNull()
        // A PTS that is absent or not a number passes, and so do 0 and 0.0.
        if (framePts != null && framePts != 0.0) return null
        // Explicit hub-emitted marker.
        if (f(EXTERNAL_SENSOR_ID).equals(SOURCE_ID, ignoreCase = true)) return null

        val lat = f(LATITUDE).toFloatOrNull() ?: return null
        val lon = f(LONGITUDE).toFloatOrNull() ?: return null
        if (lat == 0f && lon == 0f) return null // null-island / uninitialized sentinel
        // Both ranges are inclusive, so 90 and -180 are accepted. A zero on only one axis, such as
        // latitude 0 with longitude 4.3, is kept.
        if (lat !in -90f..90f || lon !in -180f..180f) return null

        val fixQuality = f(FIX_QUALITY).toIntOrNull()
        // A missing or non-numeric quality still yields a Fix with fixQuality null; only a parsed
        // value of 0 or less rejects the line.
        if (fixQuality != null && fixQuality <= 0) return null

        // Optional fields that fail to parse become null instead of rejecting the fix, and a bad
        // date or time only leaves utcMillis null.
        return Fix(
                latitude = lat,
                longitude = lon,
                altitude = f(ALTITUDE).toFloatOrNull(),
                hdop = f(HDOP).toFloatOrNull(),
                satellites = f(SATELLITES).toIntOrNull(),
                fixQuality = fixQuality,
                utcMillis = utcMillis(f(DAY), f(MONTH), f(YEAR), f(TIME))
        )
    }

    /**
     * Convert the `$SMD` day/month/year/time fields to UTC epoch millis, using a UTC calendar
     * rather than the JVM default zone. Time is either `hh:mm:ss[.s]` or `hhmmss[.s]`.
     * Returns null on unparsable or out-of-range input; a two-digit year is taken as post-2000.
     */
    fun utcMillis(day: String, month: String, year: String, time: String): Long? {
        val d = day.toIntOrNull() ?: return null
        val m = month.toIntOrNull() ?: return null
        val yRaw = year.toIntOrNull() ?: return null
        // Years under 100 get 2000 added, so 24 becomes 2024 and 99 becomes 2099. A four-digit
        // year such as 1999 stays as it is and fails the next check.
        val y = if (yRaw < 100) yRaw + 2000 else yRaw
        if (d !in 1..31 || m !in 1..12 || y < 2000) return null

        val hour: Int
        val minute: Int
        val second: Double
        if (time.contains(':')) {
            val parts = time.split(':')
            if (parts.size != 3) return null
            hour = parts[0].toIntOrNull() ?: return null
            minute = parts[1].toIntOrNull() ?: return null
            second = parts[2].toDoubleOrNull() ?: return null
        } else {
            // Worked example of the compact form: 123456.78 gives hour 12 from 12.345678, minute
            // 34 from 1234.5678 % 100, and second about 56.78 from the last remainder.
            val tf = time.toDoubleOrNull() ?: return null
            if (tf < 0) return null
            hour = (tf / 10000).toInt()
            minute = (tf / 100 % 100).toInt()
            second = tf % 100
        }
        // Seconds up to just under 61 pass, which leaves room for a leap second of 60.
        if (hour !in 0..23 || minute !in 0..59 || second < 0 || second >= 61.0) return null

        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // getInstance fills every field, milliseconds included, with the current time. set below
        // does not touch milliseconds, so without clear the result would carry the current
        // millisecond.
        cal.clear()
        val s = second.toInt()
        cal.set(y, m - 1, d, hour, minute, s)
        // Calendar.set takes whole seconds, so the fraction is added separately: 56.78 gives s =
        // 56 plus about 780 ms, rounded to the nearest millisecond.
        val millis = (second - s) * 1000
        return cal.timeInMillis + Math.round(millis)
    }
}
