/*
 * On the watchdog broadcast, checks whether a process named after the package is running, how long
 * ago the package was updated and whether the restart log still allows a restart. WatchdogDecision
 * then picks one action from these. Depending on that action, the receiver only logs, re-arms the
 * alarm through AppWatchdog with the given delay, or records the restart and launches MainActivity
 * in a new task.
 */
package nl.zendefen.smartpano.watchdog

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import nl.zendefen.smartpano.activities.MainActivity

/**
 * Fired by the watchdog alarm. It checks whether the app is running and starts MainActivity again if it
 * has died.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a missing context, is ignored, so only the watchdog alarm runs the
        // check.
        if (context == null || intent?.action != AppWatchdog.ACTION) return
        try {
            check(context)
        } catch (t: Throwable) {
            // Every Throwable from the check is caught here, so nothing escapes onReceive.
            Log.e(TAG, "Watchdog check failed", t)
        }
    }

    private fun check(context: Context) {
        val packageName = context.packageName
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // If runningAppProcesses is null, the comparison with true counts the app as not running.
        val running = activityManager.runningAppProcesses?.any { it.processName == packageName } == true
        val now = System.currentTimeMillis()
        val lastUpdate = try {
            context.packageManager.getPackageInfo(packageName, 0).lastUpdateTime
        } catch (_: Throwable) { -1L }
        // -1 when the update time cannot be read.
        val sinceUpdateMs = if (lastUpdate > 0L) now - lastUpdate else -1L
        val log = RestartLog.of(context.filesDir)
        // Because of the short-circuit, the restart log is only consulted when the app is down.
        val withinRestartLimit = !running && log.allowed(now)

        when (val action = WatchdogDecision.decide(running, sinceUpdateMs, withinRestartLimit)) {
            WatchdogDecision.Action.Nothing -> Log.i(TAG, "Watchdog alarm while the app runs: nothing to do")
            WatchdogDecision.Action.TooManyRestarts -> Log.e(
                TAG, "The app is not running, but it was restarted 5 times in the last hour already: not again"
            )
            is WatchdogDecision.Action.LookAgainIn -> {
                Log.i(TAG, "The app is not running but was just updated: looking again in ${action.delayMs / 1000} s")
                AppWatchdog.armIn(context, action.delayMs)
            }
            WatchdogDecision.Action.Start -> {
                // The restart is recorded before the launch, so it counts towards the limit even
                // if startActivity throws.
                log.record(now, RestartLog.REASON_WATCHDOG)
                Log.e(TAG, "The app is not running (crashed or killed): starting it again")
                val launch = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(launch)
            }
        }
    }

    companion object {
        private const val TAG = "WatchdogReceiver"
    }
}
