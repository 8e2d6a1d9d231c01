/*
 * Keeps one exact elapsed-realtime broadcast alarm for `WatchdogReceiver` pushed `GRACE_MS` ahead
 * from a scheduler thread. It also offers `restartApp`, which relaunches `MainActivity` through a
 * delayed activity alarm and then kills the process. `start` and `stop` share the `executor` field
 * under the object's lock. `stop` can cancel the pending broadcast because `pendingIntent` always
 * builds the same request code, component and action. `restartApp` consults and updates
 * `RestartLog` before anything else, so a refused restart leaves the process running.
 */
package nl.zendefen.smartpano.watchdog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import nl.zendefen.smartpano.activities.MainActivity

/**
 * A watchdog that restarts the app when its process has ended: while the process runs it re-arms
 * an alarm every [REARM_MS] that would fire [GRACE_MS] later, so the alarm only goes off once the
 * process has stopped re-arming it.
 */
object AppWatchdog {

    private const val TAG = "AppWatchdog"
    /**
     * The broadcast uses this request code and the launch intent uses the next one, so the two
     * pending intents never replace each other.
     */
    private const val REQUEST_CODE = 23814
    const val ACTION = "nl.zendefen.smartpano.WATCHDOG"

    /** How long after the last re-arm the alarm fires. */
    const val GRACE_MS: Long = 30 * 1000L

    /** How often the alarm is re-armed while the process runs. */
    const val REARM_MS: Long = 5 * 1000L

    private var executor: ScheduledExecutorService? = null

    /** Idempotent: a second call does not add a second alarm loop. */
    @Synchronized
    fun start(context: Context) {
        // A non-null executor means the loop is already on; `stop` clears it so that `start` can
        // run again.
        if (executor != null) return
        // Keep only the application context.
        val appContext = context.applicationContext

        val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, TAG).apply { isDaemon = true }
        }
        // An initial delay of 0 arms the alarm at once. With a fixed delay each re-arm waits
        // `REARM_MS` after the previous one finished, so with 5 s re-arms and a 30 s grace the
        // alarm stays about 25 s or more ahead while the loop runs.
        scheduler.scheduleWithFixedDelay({
            // `Throwable` rather than only `Exception`: a failing (re)arm must never end the loop.
            try {
                arm(appContext)
            } catch (e: Throwable) {
                Log.e(TAG, "Could not set the watchdog alarm", e)
            }
        }, 0, REARM_MS, TimeUnit.MILLISECONDS)
        executor = scheduler
        Log.i(TAG, "Watchdog on: the app is started again ${GRACE_MS / 1000} s after its process ended")
    }

    @Synchronized
    fun stop(context: Context) {
        // Stopping the loop and cancelling the alarm are both needed: cancelling alone would be
        // undone by the next scheduled re-arm.
        executor?.shutdownNow()
        executor = null
        try {
            alarmManager(context).cancel(pendingIntent(context))
        } catch (e: Throwable) {
            Log.e(TAG, "Could not remove the watchdog alarm", e)
        }
        Log.i(TAG, "Watchdog off")
    }

    private fun arm(context: Context) = armIn(context, GRACE_MS)

    /** (Re)sets the alarm to fire after [delayMs]. */
    fun armIn(context: Context, delayMs: Long) {
        alarmManager(context).setExact(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayMs,
            pendingIntent(context),
        )
    }

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, WatchdogReceiver::class.java).setAction(ACTION),
            // With `FLAG_UPDATE_CURRENT` a renewed `arm` replaces the pending intent.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Schedules [MainActivity] to start 2 s from now in a new task and ends the current process.
     * Returns `false` without restarting when the [RestartLog] allows no more restarts in the
     * last hour.
     */
    fun restartApp(context: Context, reason: String, why: String): Boolean {
        val appContext = context.applicationContext
        val restartLog = RestartLog.of(appContext.filesDir)
        // Wall-clock time, because `RestartLog` stores and compares wall-clock milliseconds.
        val wallNow = System.currentTimeMillis()
        if (!restartLog.allowed(wallNow)) {
            Log.e(TAG, "Not restarting ($why): too many automatic restarts in the last hour")
            return false
        }
        // Recorded before the process is killed; `record` swallows write failures, so the restart
        // goes ahead regardless.
        restartLog.record(wallNow, reason)

        Log.e(TAG, "Restarting the app: $why")
        val launch = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val launchPendingIntent = PendingIntent.getActivity(
            appContext,
            REQUEST_CODE + 1,
            launch,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // This alarm is set about 2 s out so that it fires after the process below has ended.
        alarmManager(appContext).set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 2000,
            launchPendingIntent,
        )
        // `exitProcess` returns `Nothing`, so past the refusal branch the function never returns;
        // `false` is the only value a caller can see.
        Process.killProcess(Process.myPid())
        exitProcess(10)
    }
}
