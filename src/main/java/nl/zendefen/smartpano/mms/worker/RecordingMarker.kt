/*
 * Persists one started recording as a two-line file, timestamp first and label second, and answers
 * whether a given pair matches it. A caller checks `alreadyStarted` before starting and calls
 * `started` afterwards. Null arguments are stored and compared as empty strings. Every file error
 * becomes a null mark or a skipped write.
 */
package nl.zendefen.smartpano.mms.worker

import java.io.File

/**
 * Remembers the timestamp and label of the last started recording in a file, so that the same
 * recording is not started twice.
 */
internal class RecordingMarker(private val file: File) {

    /** The timestamp and label of a started recording. */
    data class Mark(val timestamp: String, val label: String)

    /** Reads the remembered mark, or `null` when absent or unreadable. */
    fun read(): Mark? = try {
        if (file.isFile) {
            val lines = file.readLines()
            // A file with fewer than two lines, or with both lines empty, counts as no mark.
            if (lines.size >= 2 && (lines[0].isNotEmpty() || lines[1].isNotEmpty())) Mark(lines[0], lines[1]) else null
        } else null
    } catch (e: Exception) {
        null
    }

    /** Records a just started recording; a failed write is ignored. */
    fun started(timestamp: String?, label: String?) {
        try {
            file.parentFile?.mkdirs()
            // Writing a temporary file and renaming it: an interrupted write leaves the old file intact.
            val temp = File(file.path + ".tmp")
            temp.writeText((timestamp ?: "") + "\n" + (label ?: "") + "\n")
            // When the rename fails, the target is overwritten in place and the temporary file
            // removed.
            if (!temp.renameTo(file)) {
                file.writeText((timestamp ?: "") + "\n" + (label ?: "") + "\n")
                temp.delete()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Whether [timestamp] and [label] match the remembered mark; `false` when both are empty or
     * nothing is remembered.
     */
    fun alreadyStarted(timestamp: String?, label: String?): Boolean {
        if (timestamp.isNullOrEmpty() && label.isNullOrEmpty()) return false
        val mark = read() ?: return false
        // Example: `started(null, "a")` stores an empty timestamp, so a later `alreadyStarted("",
        // "a")` reads `Mark("", "a")` and returns true.
        return mark.label == (label ?: "") && mark.timestamp == (timestamp ?: "")
    }

    companion object {
        fun of(filesDir: File) = RecordingMarker(File(filesDir, "last_recording.txt"))
    }
}
