/*
 * Forwards recording commands and status messages to the MMS hub through the shared
 * recorderService. Each call does nothing when the service, worker or hub is missing.
 */
package nl.zendefen.smartpano.mms

import java.io.IOException

import nl.zendefen.core.Logger
import nl.zendefen.mms.core.protocol.enums.SystemStatus
import nl.zendefen.smartpano.activities.recorderService

// Communication with MMS service
class Control() {
    private val myTAG = " SmartPanoVideo::Control"
    fun sendMessage(status:SystemStatus, msg: String, stickAroundMillis: Long) {
        recorderService?.getMMSWorker()?.scheduleHubMessage(status, stickAroundMillis, msg)
    }
    @Throws(IOException::class)
    fun startRecord() {
        Logger.debug(myTAG, "Sending MMS start command if connected");
        recorderService?.getMMSWorker()?.getHub()?.startRecording()
    }

    fun stopRecord() {
        Logger.debug(myTAG, "Sending MMS stop command if connected");
        recorderService?.getMMSWorker()?.getHub()?.stopRecording()
    }

    fun connected(): Boolean {
        // Unlike the other methods, this one throws NullPointerException instead of doing nothing
        // when any link in the chain is null.
        return recorderService?.getMMSWorker()?.getHub()!!.getIsConnected()
    }
}
