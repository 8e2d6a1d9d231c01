/*
 * The decisions of a recording stop and of a delayed (GPS-wait) start, free of Android, so the
 * stop path in RecorderService reads as a list of steps and the rules stay testable.
 */
package nl.zendefen.smartpano.mms.storage

import nl.zendefen.mms.Recording

object StopPlan {

    /** How a bounded stop step ended; NONE when the step had nothing to do. */
    enum class Outcome { NONE, OK, FAILED, TIMED_OUT }

    /** A stop while a recording still waits for GPS: nothing but the logs was set up. */
    fun isGpsWaitStop(gpsWaitFor: Recording?, recording: Boolean): Boolean =
        gpsWaitFor != null && !recording

    /** The delayed start runs only for the recording still waited for, in its open session. */
    fun shouldRunDelayedStart(current: Recording?, rec: Recording, recording: Boolean, sessionOpen: Boolean): Boolean =
        current === rec && !recording && sessionOpen

    /**
     * Close the files and save the manifest only on a storage that is still there, and not while
     * a recorder that outlived its budget may still hold them.
     */
    fun planFinalize(storageOk: Boolean, recorderOutcome: Outcome): Boolean =
        storageOk && recorderOutcome != Outcome.TIMED_OUT

    /** Spatial media only for a cleanly finished MP4, and never on a shutdown stop. */
    fun planSpatial(
        storageOk: Boolean,
        recorderOutcome: Outcome,
        manifestOutcome: Outcome,
        isMp4: Boolean,
        shutdownStop: Boolean
    ): Boolean = storageOk && recorderOutcome == Outcome.OK && manifestOutcome == Outcome.OK &&
        isMp4 && !shutdownStop
}
