/*
 * Watches whether the camera lenses deliver their frames in sync. The stitcher thread reports each
 * frame (onFrame); a once-a-second ticker asks what to do (tick). A problem that lasts
 * PERSIST_MILLIS first reopens the cameras, at most maxReopens times, then asks for an app
 * restart; neither happens while a recording session is active. When the frames are in sync again
 * after a reopen, one recovery note is handed out (takeRecovered).
 */
package nl.zendefen.smartpano

class FrameSyncGuard(private val maxReopens: Int = 3) {

    enum class Action { NONE, REOPEN_CAMERAS, RESTART_APP }

    companion object {
        /** A frame whose lens timestamps lie further apart than this counts as out of sync. */
        const val MAX_LENS_SPREAD_NS = 10_000_000L
        /** How long the lenses must be out of sync before the guard acts or reports. */
        const val PERSIST_MILLIS = 5_000L
        /** A reopen that never reports back counts as done after this time. */
        const val REOPEN_TIMEOUT_MILLIS = 30_000L
    }

    private var badSinceMs = -1L
    private var lastGoodMs = -1L
    private var reopens = 0
    private var reopenRequestedMs = -1L
    private var reopenDoneMs = -1L
    private var restartPending = false
    private var restartBlocked = false
    private var recovered: String? = null

    @Synchronized
    fun onFrame(isFrameSync: Boolean, lensSpreadNs: Long, nowMs: Long) {
        if (isFrameSync && lensSpreadNs <= MAX_LENS_SPREAD_NS) {
            badSinceMs = -1
            lastGoodMs = nowMs
        } else if (badSinceMs < 0) {
            badSinceMs = nowMs
        }
    }

    private fun outOfSync(nowMs: Long) = badSinceMs >= 0 && nowMs - badSinceMs >= PERSIST_MILLIS

    @Synchronized
    fun tick(nowMs: Long, sessionActive: Boolean): Action {
        if (reopenRequestedMs >= 0) {
            if (nowMs - reopenRequestedMs < REOPEN_TIMEOUT_MILLIS) return Action.NONE
            onReopenDone(nowMs)
        }
        if (reopens > 0 && badSinceMs < 0 && lastGoodMs > reopenDoneMs) {
            recovered = "The camera lenses are in sync again after reopening the cameras $reopens time(s)"
            reopens = 0
            restartBlocked = false
        }
        if (!outOfSync(nowMs) || sessionActive || restartPending || restartBlocked) return Action.NONE
        if (reopens < maxReopens) {
            reopens++
            reopenRequestedMs = nowMs
            return Action.REOPEN_CAMERAS
        }
        restartPending = true
        return Action.RESTART_APP
    }

    /** Null while the lenses are in sync; otherwise the text for the log and the hub. */
    @Synchronized
    fun problem(nowMs: Long, recording: Boolean): String? {
        if (!outOfSync(nowMs)) return null
        val text = "Camera lenses out of sync for ${(nowMs - badSinceMs) / 1000} s"
        return if (recording) "$text (the cameras are not reopened during a recording)" else text
    }

    /** The cameras were reopened (or the attempt ended); the frames after it are judged anew. */
    @Synchronized
    fun onReopenDone(nowMs: Long) {
        reopenRequestedMs = -1
        reopenDoneMs = nowMs
        badSinceMs = -1
    }

    fun getMaxReopens(): Int = maxReopens

    /** The restart did not happen (a recording started, or the wait was interrupted): ask again later. */
    @Synchronized
    fun restartCancelled() {
        restartPending = false
    }

    /** The watchdog refused the restart: no further restarts until the lenses recover. */
    @Synchronized
    fun restartNotAllowed() {
        restartPending = false
        restartBlocked = true
    }

    /** The recovery note, once. */
    @Synchronized
    fun takeRecovered(): String? {
        val r = recovered
        recovered = null
        return r
    }
}
