/*
 * Stores each automatic restart as a line of wall-clock milliseconds, a space and a reason.
 * Rate-limit and recency answers are derived by re-reading the whole file on every call. `record`
 * rewrites the file with the retained entries plus the new one, so the file holds at most about a
 * day of restarts.
 */
package nl.zendefen.smartpano.watchdog

import java.io.File

/**
 * A log of the app's automatic restarts in the app's internal storage
 * (`<filesDir>/auto_restarts.txt`), with a limit on the number of restarts per hour.
 *
 * A line that cannot be read is skipped.
 */
class RestartLog(
    private val file: File,
    private val maxPerHour: Int = 5,
) {
    data class Entry(val wallMs: Long, val reason: String)

    fun entries(): List<Entry> = try {
        if (!file.isFile) emptyList()
        else file.readLines().mapNotNull { line ->
            val parts = line.trim().split(' ', limit = 2)
            val wallMs = parts.getOrNull(0)?.toLongOrNull()
            if (wallMs == null) null
            else Entry(wallMs, parts.getOrNull(1).orEmpty())
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Whether fewer than `maxPerHour` restarts were recorded in the hour before [nowWallMs].
     * Entries that lie in the future are not counted.
     */
    fun allowed(nowWallMs: Long): Boolean =
        entries().count { nowWallMs - it.wallMs in 0 until HOUR_MS } < maxPerHour

    /** The newest restart, if it occurred less than [withinMs] before [nowWallMs]. */
    fun recent(nowWallMs: Long, withinMs: Long): Entry? = entries().maxByOrNull { it.wallMs }
        ?.takeIf { nowWallMs - it.wallMs in 0 until withinMs }

    /**
     * Appends a restart with [reason] (newlines replaced by spaces) and drops entries older than
     * 24 hours. Written atomically (temp file + rename).
     */
    fun record(nowWallMs: Long, reason: String) {
        // Entries stamped after `nowWallMs`, for example after the clock was set back, are dropped
        // here as well as old ones.
        val retained = entries().filter { nowWallMs - it.wallMs in 0 until DAY_MS }
        val kept = retained + Entry(
            wallMs = nowWallMs,
            reason = reason.replace('\n', ' '),
        )
        val text = kept.joinToString("") { "${it.wallMs} ${it.reason}\n" }
        try {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            temp.writeText(text)
            if (!temp.renameTo(file)) {
                file.writeText(text)
                temp.delete()
            }
        } catch (e: Exception) {
            // A failed write must not stop the restart itself.
        }
    }

    companion object {
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 24 * HOUR_MS
        const val REASON_WATCHDOG = "watchdog"
        const val REASON_FRAME_SYNC = "frame-sync"

        fun of(filesDir: File) = RestartLog(File(filesDir, "auto_restarts.txt"))
    }
}
