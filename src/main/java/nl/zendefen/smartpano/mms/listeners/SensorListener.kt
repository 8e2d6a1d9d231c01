/*
 * Writes gyroscope, accelerometer and rotation-vector readings to the GPS/IMU log as
 * comma-separated lines, and uses gyroscope readings to start and stop recording on its own.
 * Sensor callbacks in onSensorChanged record when motion was last seen. A runnable that start()
 * posts every 100 ms on the main looper reads that state and calls Globals.control to start or
 * stop recording. The two sides share motionDetected and lastMotion, guarded by lastMotionLock.
 * The running flag makes repeated start() or stop() calls return early.
 */
package nl.zendefen.smartpano.mms.listeners

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Semaphore
import nl.zendefen.core.Logger
import nl.zendefen.mms.core.protocol.enums.SystemStatus
import nl.zendefen.smartpano.Globals
import nl.zendefen.smartpano.activities.config
import nl.zendefen.smartpano.activities.gpsLogger

class SensorListener (private val context: Context): SensorEventListener {

    /**
     * Guards start() and stop() so each does its work only once per start/stop cycle.
     */
    private var running: Boolean = false

    private lateinit var mSensorManager: SensorManager
    private lateinit var mSensorGyro: Sensor
    private lateinit var mSensorAcc: Sensor
    private lateinit var mSensorRot: Sensor

    private var motionHandler: Handler? = null
    private var motionRunnable: Runnable? = null

    /**
     * One permit pairs writes to lastMotion from sensor callbacks with reads of it in the motion
     * runnable.
     */
    private val lastMotionLock = Semaphore(1)
    /**
     * Set by the gyro callback and cleared by the runnable once it has acted on it.
     */
    private var motionDetected = false
    /**
     * uptimeMillis of the latest above-threshold gyro reading, compared against
     * motionTimeoutSeconds.
     */
    private var lastMotion: Long = 0L

    companion object {
        private const val logtag: String = "SensorListener"
    }

    /**
     * Reused for every rotation-vector event: a 3x3 matrix in nine floats, and azimuth, pitch and
     * roll in radians.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    override fun onSensorChanged(event: SensorEvent) {
        // Seconds since boot, counting deep sleep; for example 12_500_000_000 ns becomes 12.5.
        val timeInSec: Double = SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
            val msg = "\$PRGYR" + "," + timeInSec.toString() + "," + event.values[0].toString() + "," + event.values[1].toString() + "," + event.values[2].toString()
            // The message is built for every gyro event but written only when the internal GPS/IMU
            // log is enabled.
            if (config!!.useInternalGpsImu)
                gpsLogger.writeLine(msg)

            // Check for motion, chances are it doesn't make sense to check both gyro and acceleration
            if (config!!.enableMotionStart) {
                // Any one axis above motionThreshold counts; with threshold 0.5, a reading of
                // (0.1, 0.7, 0.0) triggers on axis 1.
                for (i: Int in 0..2) {
                    if (Math.abs(event.values[i]) > config!!.motionThreshold) {
                        lastMotionLock.tryAcquire()
                        lastMotion = SystemClock.uptimeMillis()
                        motionDetected = true
                        lastMotionLock.release()
                    }
                }
            }
        }
        else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) { // m/s^2
            if (config!!.useInternalGpsImu) {
                val msg = "\$PRACC" + "," + timeInSec.toString() + "," + event.values[0].toString() + "," + event.values[1].toString() + "," + event.values[2].toString()
                gpsLogger.writeLine(msg)
            }
        }
        else if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            // The vector becomes a rotation matrix, then azimuth, pitch and roll in radians, which
            // are then converted to degrees.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientation)
            val yaw = Math.toDegrees(orientation[0].toDouble())
            val pitch = Math.toDegrees(orientation[1].toDouble())
            val roll = Math.toDegrees(orientation[2].toDouble())
            if (config!!.useInternalGpsImu) {
                // Fields are logged as roll, pitch, yaw, the reverse of the order getOrientation
                // fills them.
                val msg = "\$PRRPY,$timeInSec,$roll,$pitch,$yaw"
                gpsLogger.writeLine(msg)
            }
        }
    }

    /**
     * Accuracy changes are ignored, so readings are logged whatever their reported accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun start() {
        if (running)
            return

        mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Requires all three sensors; if the device lacks one, the !! throws.
        mSensorGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!!
        mSensorAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        mSensorRot = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!

        running = true

        // All three sensors deliver to this one listener, which branches on the sensor type.
        mSensorManager.registerListener(this, mSensorGyro, SensorManager.SENSOR_DELAY_NORMAL)
        mSensorManager.registerListener(this, mSensorAcc, SensorManager.SENSOR_DELAY_NORMAL) //only implementing threshold for gyro
        mSensorManager.registerListener(this, mSensorRot, SensorManager.SENSOR_DELAY_NORMAL)

        // Resets the inactivity clock so the timeout counts from start rather than from a motion
        // seen before an earlier stop.
        lastMotionLock.tryAcquire()
        lastMotion = SystemClock.uptimeMillis()
        lastMotionLock.release()

        // The main looper runs the motion checks on the UI thread; the handler is created once and
        // then reused.
        if (motionHandler == null)
            motionHandler = Handler(Looper.getMainLooper())

        if (motionRunnable == null) {
            motionRunnable = object : Runnable {
                override fun run() {

                    try {
                        if (config!!.enableMotionStart) {
                            // While not recording, only a flagged motion starts a recording.
                            if (!Globals.recording) { //start recording once it starts moving
                                if (motionDetected) {
                                    val gps = Globals.latestGps.getValues()
                                    // If control is not connected, nothing starts, yet
                                    // motionDetected is still cleared below, so new motion must be
                                    // seen first.
                                    if (Globals.control.connected()) {
                                        // GPS counts as missing when latitude or longitude is
                                        // exactly 0.0, or the fix is over 20 s old; a fix at 100 s
                                        // checked at 121 s gives 21e9 ns > 20e9. Both branches
                                        // start recording and differ only in their messages.
                                        if (gps.lat == 0.0 || gps.long == 0.0 || SystemClock.elapsedRealtimeNanos() - gps.nanoTime > 20_000_000_000L) { //20 seconds
                                            Globals.control.sendMessage(
                                                SystemStatus.FullyFunctional,
                                                "Motion detected and no GPS info, but will start recording anyway",
                                                3000
                                            )
                                            Log.d(
                                                logtag,
                                                "Motion detected and no GPS info, but will start recording anyway"
                                            )
                                            // Appends under logJsonMessageLock because
                                            // logJsonMessage is shared across threads.
                                            synchronized(Globals.logJsonMessageLock) {
                                                Globals.logJsonMessage += "Motion detected and no GPS info, but will start recording anyway. "
                                            }
                                            Globals.control.startRecord()
                                        } else {
                                            Globals.control.startRecord()
                                            Log.d(
                                                logtag,
                                                "Motion detected and GPS info, start recording now"
                                            )
                                            Globals.control.sendMessage(
                                                SystemStatus.FullyFunctional,
                                                "Motion detected and GPS info, start recording now",
                                                3000
                                            )
                                        }
                                    }
                                    motionDetected = false //do not start another recording unless motion is detected again
                                }
                            } else { //stop recording if it doesn't move
                                lastMotionLock.tryAcquire()
                                motionDetected = false
                                val elapsedSinceMotion = SystemClock.uptimeMillis()-lastMotion
                                // motionTimeoutSeconds is converted to ms; with 30, recording
                                // stops once 30001 ms have passed since the last motion.
                                if (elapsedSinceMotion > (config!!.motionTimeoutSeconds*1000)) { //nothing happened the last x seconds
                                    motionDetected = false
                                    val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                                    val date = simpleDateFormat.format(Date())
                                    Log.d(logtag, "Stopped recording because lack of motion at $date")
                                    if (Globals.control.connected()) {
                                        Globals.control.stopRecord()
                                    }
                                    // The pause message is sent even when control is not
                                    // connected.
                                    Globals.control.sendMessage(
                                        SystemStatus.FullyFunctional,
                                        "Recording paused due to lack of motion",
                                        3000
                                    )
                                }
                                lastMotionLock.release()
                            }
                        }
                    } catch (ex: Exception) {
                        // Catching here keeps the repost below running, so one failing tick does
                        // not end the loop.
                        Logger.error(
                            logtag,
                            "Got exception in motion control SensorListener! $ex"
                        )
                    }
                    // The runnable reposts itself, so the checks repeat every 100 ms until stop()
                    // removes it.
                    motionHandler!!.postDelayed(this, 100)
                }
            }
        }
        motionHandler!!.postDelayed(motionRunnable!!, 100)

        Log.d(logtag, "MotionDetectionThread started")

    }

    fun stop() {
        if (!running)
            return

        running = false

        // Removes the pending post and drops the handler and runnable, so the next start() builds
        // fresh ones.
        motionHandler!!.removeCallbacks(motionRunnable!!)
        motionHandler = null
        motionRunnable = null

        // Unregistering without a sensor argument removes all three registrations at once.
        mSensorManager.unregisterListener(this)

        Log.d(logtag, "MotionDetectionThread stopped")
    }

}
