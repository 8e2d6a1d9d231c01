/*
 * Maps three observations to an `Action` in a fixed priority: a running app wins, then a recent
 * update, then the restart limit, then a start. It is a pure function, so callers measure
 * `msSinceUpdate` and `restartAllowed` themselves.
 */
package nl.zendefen.smartpano.watchdog

/**
 * The decision logic of the app watchdog: *whether* the app should be started, without touching
 * Android.
 */
internal object WatchdogDecision {

    /** Extra wait on top of [UPDATE_QUIET_MS] before looking again. */
    private const val MARGIN_MS: Long = 5_000L

    /** Within this time after an update the app is not started, but looked at again later. */
    const val UPDATE_QUIET_MS: Long = 60_000L

    /**
     * What should the watchdog do?
     */
    sealed class Action {
        /** The app runs — nothing to do. */
        object Nothing : Action()

        /** Start the app. */
        object Start : Action()

        /** Look again after [delayMs]. */
        data class LookAgainIn(val delayMs: Long) : Action()

        /**
         * The app would be started, but the [RestartLog][nl.zendefen.smartpano.watchdog.RestartLog]
         * allows no more restarts within the last hour.
         */
        object TooManyRestarts : Action()
    }

    /**
     * @param appRunning the app's process still exists
     * @param msSinceUpdate elapsed time since the last update
     * @param restartAllowed whether the [RestartLog] allows another restart this hour
     */
    fun decide(appRunning: Boolean, msSinceUpdate: Long, restartAllowed: Boolean): Action = when {
        appRunning -> Action.Nothing

        // A negative `msSinceUpdate` falls through like an old update. Example: 20 000 ms since
        // the update gives `LookAgainIn(60 000 + 5 000 − 20 000)` = 45 000 ms, which is 5 s after
        // the quiet period ends.
        msSinceUpdate in 0 until UPDATE_QUIET_MS -> Action.LookAgainIn(UPDATE_QUIET_MS + MARGIN_MS - msSinceUpdate)

        // The limit is only checked once a start is otherwise due, so it never replaces the
        // quiet-period wait.
        !restartAllowed -> Action.TooManyRestarts

        else -> Action.Start
    }
}
