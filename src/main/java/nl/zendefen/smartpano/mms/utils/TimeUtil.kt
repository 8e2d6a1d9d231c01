/*
 * Tells whether more than a given interval has passed since a millisecond timestamp.
 */
package nl.zendefen.smartpano.mms.utils

class TimeUtil {
    companion object {
        fun hasElapsed(interval: Int = 5 * 1000, milliseconds: Long = 0): Boolean {
            return System.currentTimeMillis() - milliseconds > interval
        }
    }
}
