/*
 * Keeps one gpsInfo fix behind a lock, so the seven fields of each update are written together.
 */
package nl.zendefen.smartpano.activities

class gpsSync {
    var gpsinfo = gpsInfo()
    @Synchronized
    fun setValue(newLat: Double, newLong: Double, newTime: Long, newNanoTime:Long, altitude:Double, speed:Float, heading:Double) {
        val gpsinfo = gpsInfo()
        gpsinfo.setLat(newLat)
        gpsinfo.setLong(newLong)
        gpsinfo.setTime(newTime)
        gpsinfo.setNanoTime(newNanoTime)
        gpsinfo.setAltitude(altitude)
        gpsinfo.setSpeed(speed)
        gpsinfo.setHeading(heading)
        this.gpsinfo = gpsinfo
    }

    @Synchronized
    fun getValues() :gpsInfo{
        // Returns the current instance; setValue replaces it instead of changing it, so what callers hold stays one fix.
        return gpsinfo
    }
}
