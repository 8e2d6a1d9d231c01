/*
 * Owns the single text file that data is written to and drops writes from producers that outlive a
 * file switch. openNewFile and detach change the open writer only under stateLock, and each change
 * bumps generation. writeData, flush and isOpened read the volatile state without locking. A
 * producer can note generation when it starts and pass it as expectedGeneration, so its writes are
 * dropped once that file has been closed or replaced.
 */
package nl.zendefen.smartpano.mms

import android.util.Log

import java.io.File
import java.io.FileWriter
import java.io.Flushable

import nl.zendefen.core.utils.Text
import nl.zendefen.mms.core.protocol.enums.SystemStatus
import nl.zendefen.smartpano.Globals

class Logfile {
    companion object {
        /**
         * generation starts at 0 and only increases, so this value never matches a real
         * generation.
         */
        const val ANY = -1
    }
    private class State(val writer: FileWriter, val generation: Int, val file: File)

    // Single atomic snapshot of the open writer, its generation and file, so they
    // always change together.
    @Volatile private var state: State? = null
    private val myTAG = " SmartPanoVideo::logFile"
    private val stateLock = Any()

    /**
     * Worked example: with generation 3 and a file open, openNewFile detaches the old writer (4)
     * and opens the new one as 5, so a producer still holding 3 or 4 is dropped.
     */
    @Volatile var generation: Int = 0
        private set

    fun isOpened(): Boolean = state != null

    fun openNewFile(filePath: String) {
        synchronized(stateLock) {
            closeQuietly(detachLocked())
            try {
                val file = File(filePath)
                // FileWriter(File) truncates an existing file at this path rather than appending
                // to it.
                val writer = FileWriter(file)
                val gen = ++generation
                state = State(writer, gen, file)
            } catch (e: Exception) {
                Log.e(myTAG, "Error opening new file: $e")
                // If only the fresh open failed, state is already null and the old writer
                // was closed above. If the old writer was already null, state is null too.
            }
        }
    }

    /** Detach the current writer (atomically, bumping the generation) and return it. */
    fun detach(): FileWriter? = synchronized(stateLock) { detachLocked() }

    private fun detachLocked(): FileWriter? {
        val old = state ?: return null
        state = null
        generation++
        return old.writer
    }

    fun closeFile() {
        closeQuietly(detach())
    }

    private fun closeQuietly(w: FileWriter?) {
        if (w == null) return
        // A failed flush still reaches close through the finally block.
        try {
            w.flush()
        } catch (e: Exception) {
            Log.e(myTAG, "Error flushing file: $e")
        } finally {
            try {
                w.close()
            } catch (e: Exception) {
                Log.e(myTAG, "Error closing file: $e")
            }
        }
    }

    fun flush() {
        try {
            state?.writer?.flush()
        } catch (e: Exception) {
            Log.e(myTAG, "Error flushing file: $e")
        }
    }

    /** @param expectedGeneration if not [ANY], the write is dropped unless this still matches
     *  the open writer's generation. */
    fun writeData(data: String, expectedGeneration: Int = ANY) {
        // Capture the snapshot once so presence and writer cannot be split; the write
        // itself happens outside the lock.
        val s = state ?: return
        if (expectedGeneration != ANY && expectedGeneration != s.generation) return
        try {
            s.writer.write(data)
        } catch (e: Exception) {
            // State does not override equals, so this is an identity check. A write failure on a
            // writer that has since been detached or replaced does not stop the recording.
            if (Globals.recording && state == s) {
                Globals.control.sendMessage(SystemStatus.Critical, "Could not write to file: " + s.file.name, 3000)
                Globals.control.stopRecord()
            }
            Log.e(myTAG, "Error writing to file: $e")
        }
    }

    fun writeLine(orig_line: String?, expectedGeneration: Int = ANY) {
        if (orig_line == null) return
        // Lines not already ending in CRLF are trimmed of trailing CR/LF and get a single
        // CRLF terminator.
        val line = if (orig_line.endsWith("\r\n")) orig_line else Text.trimEnd(orig_line, "\r\n") + "\r\n"
        writeData(line, expectedGeneration)
    }

    /**
     * Unlike flush, this does not catch exceptions, so writer errors reach whoever calls the
     * Flushable.
     */
    val flusher: Flushable = Flushable {
        state?.writer?.flush()
    }   //call this to trigger data flush to file
}
