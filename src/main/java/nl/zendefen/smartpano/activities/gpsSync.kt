/*
 * Keeps one gpsInfo fix behind a lock, so the seven fields of each update are written together.
 */
package nl.zendefen.smartpano.activities

class gpsSync {
    var gpsinfo = gpsInfo()
    @Synchronized
    fun setValue(newLat: Double, newLong: Double, newTime: Long, newNanoTime:Long, altitude:Double, speed:Float, heading:Double) {
        gpsinfo.setLat(newLat)
        gpsinfo.setLong(newLong)
        gpsinfo.setTime(newTime)
        gpsinfo.setNanoTime(newNanoTime)
        gpsinfo.setAltitude(altitude)
        gpsinfo.setSpeed(speed)
        gpsinfo.setHeading(heading)
    }

    @Synchronized
    fun getValues() :gpsInfo{
        // Returns the shared instance itself, so later setValue calls change what callers hold.
        return gpsinfo
    }
}
