/*
 * Drives the record button and the recording splash screen on the UI thread. Its companion gathers
 * device health into Globals for the status update: disk sizes, GPS fix text, CPU temperature,
 * battery and storage state, the recording count, and an overall level from 0 to 3 with its
 * message. updateSystemStatus is the main entry point. It reads filesystem stats once through
 * StorageProbe, leaves classification and space rules to StorageRoot, and may stop a running
 * recording through Globals.control. The companion fields lastLoggedNoStorage and mGPUUtilisation
 * are shared by every caller.
 */
package nl.zendefen.smartpano.mms

import android.graphics.Color
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.math.max
import nl.zendefen.core.Logger
import nl.zendefen.mms.core.protocol.enums.SystemStatus
import nl.zendefen.smartpano.Globals
import nl.zendefen.smartpano.activities.MainActivity
import nl.zendefen.smartpano.mms.storage.StorageProbe
import nl.zendefen.smartpano.mms.storage.StorageRoot

class Status(private var mainActivity: MainActivity) {

    fun startRecordIndicator() {
        // Views may only be touched on the UI thread, so this can be called from any thread. The
        // change is posted and takes effect later.
        mainActivity.runOnUiThread {
            val rButton: Button = mainActivity.findViewById(R.id.record_button)!!
            rButton.setTextColor(Color.parseColor("#ffffff"))
            rButton.setBackgroundColor(Color.parseColor("#ff0000"))
            rButton.text = mainActivity.resources.getString(R.string.stop_recording)
        }
    }

    fun stopRecordIndicator() {
        // Restores the idle label and colours that startRecordIndicator replaced, again posted to
        // the UI thread.
        mainActivity.runOnUiThread {
            val rButton: Button = mainActivity.findViewById(R.id.record_button)!!
            rButton.text = mainActivity.resources.getString(R.string.start_record)
            rButton.setTextColor(Color.parseColor("#000000"))
            rButton.setBackgroundColor(Color.parseColor("#cda434"))
        }
    }

    fun showRecordingSplashScreen() {
        mainActivity.runOnUiThread {
            val splashScreen: RelativeLayout = mainActivity.findViewById(R.id.recording_splash_screen)!!
            // Nothing in this class hides the splash screen again.
            splashScreen.visibility = View.VISIBLE
        }
    }

    companion object {
        private val logtag = "Status"
        /**
         * Smoothed GPU load kept between gpuUtilisation calls. It starts at 0, so the first
         * readings climb towards the real value a fifth at a time.
         */
        var mGPUUtilisation = 0

        /** Last storage root we logged an error for (null = no outstanding error). */
        @Volatile
        private var lastLoggedNoStorage: String? = null

        /**
         * Counts the subdirectories of root/video. It returns -1 when that folder is absent, and 0
         * when the listing yields null or throws, so callers can tell a missing video folder from
         * an empty one.
         */
        private fun countNumRecordings(root: String): Int {
            val videoFolder = File(root, "video")
            if (!videoFolder.isDirectory) return -1

            var count = 0
            try {
                val videoFolders = videoFolder.listFiles()
                if (videoFolders != null) {
                    count = videoFolders.count { it.isDirectory }
                }
            } catch (e: Exception) {
                Logger.error(logtag, "Could not fetch recordings: ${e.message}")
            }
            return count
        }

        /**
         * Gather the data for the MMS Status Update message.
         *
         * Storage is probed through [StorageProbe]; the usable/missing/nearly-full
         * decision is the [StorageRoot] logic.
         *
         * Returns the detected storage [StorageRoot.Type].
         */
        @JvmOverloads
        fun updateSystemStatus(root: String, videoOnCamera: Boolean = true): StorageRoot.Type {
            // Get info of the root folder in the status bar.
            // statFs can return null when the path is not readable; the sizes
            // then fall back to 0 GB.
            val stat = StorageProbe.statFs(root)
            // The total size comes from the same StatFs snapshot used for free space below, so
            // both figures describe one reading.
            val diskTotal = stat?.let { getTotalMemorySize(it) } ?: 0.0
            Globals.diskTotal = diskTotal

            // Update splash screen indicator
            if (Globals.currentNMEA.hasGpsFix()) {
                Globals.gpsString = "OK"
            } else {
                Globals.gpsString = "BAD"
            }

            // Update CPU load and CPU temperature
            Globals.CPULoad = 0
            Globals.CPUTemp = cpuTemperature()

            // Warn user if battery is low
            var systemStatus: Int
            var systemStatusLabel = ""

            // Battery is checked only while not charging. 15% gives status 1, 5% gives status 2,
            // and any level while charging leaves status 0.
            if (Globals.batLevel < 10 && !Globals.batCharge) {
                systemStatus = SystemStatus.Faulty.value
                systemStatusLabel += "Battery < 10% "
            } else if (Globals.batLevel < 20 && !Globals.batCharge) {
                systemStatus = SystemStatus.Warning.value
                systemStatusLabel += "Battery < 20% "
            } else {
                systemStatus = SystemStatus.FullyFunctional.value
            }

            // Grab info about the storage root. statFs tells us whether space exists;
            // the mount-table probe tells us whether that space is reachable.
            // The usable/missing decision is StorageRoot.classify().
            val mounts = StorageProbe.readMounts()
            val mountRoot = StorageRoot.findMount(mounts, root)
            // The root counts as writable only if statFs succeeded and the write probe passes. The
            // probe is skipped when statFs returned null.
            val rootWritable = (stat != null) && StorageProbe.probeWritable(root)
            // This can be -1 when root has no video folder; see countNumRecordings.
            Globals.numRecordings = countNumRecordings(root)

            // Classify the storage location
            val storageType = StorageRoot.classify(mounts, mountRoot, rootWritable)
            // Every type other than Error is treated as usable storage.
            val storageOk = storageType != StorageRoot.Type.Error
            if (storageOk) {
                lastLoggedNoStorage = null
                // Falls back to the text NULL when classify accepts the storage without a matching
                // mount entry.
                Globals.storageMountTarget = mountRoot?.device ?: "NULL"
                Globals.storageType = storageType.name
            } else {
                Globals.storageMountTarget = "NULL"
                Globals.storageType = "ERROR"
                systemStatusLabel += "\nNO STORAGE. RECORDING IMPOSSIBLE! ($root)"
                // Log once per root; the marker is cleared once storage is OK again.
                if (lastLoggedNoStorage != root) {
                    Log.e(logtag, "NO STORAGE at $root")
                    lastLoggedNoStorage = root
                }
                // Level 3 is the highest level. The space verdict below runs only for usable
                // storage, so nothing changes this value afterwards.
                systemStatus = SystemStatus.Critical.value
            }

            // Compute remaining memory (0 when the storage cannot be read).
            val diskRemain = stat?.let { getAvailableMemorySize(it) } ?: 0.0
            Globals.diskRemain = diskRemain
            Globals.diskRemainPercentage = StorageRoot.percentFree(diskRemain, diskTotal)
            // Derived from the free percentage, so the two percentages always add up to 100.
            Globals.diskUsagePercentage = 100 - Globals.diskRemainPercentage
            if (storageOk) {
                // On a present root, evaluate the remaining space; the verdict may add
                // a message, raise the status and stop a running recording.
                val verdict = StorageRoot.spaceVerdict(
                    diskRemain, Globals.diskRemainPercentage, videoOnCamera)
                if (verdict.message.isNotEmpty()) {
                    systemStatusLabel += "\n" + verdict.message
                }
                // max keeps the worse of the battery level and the verdict. Battery 1 with verdict
                // 2 gives 2, and a verdict of 0 never clears a battery warning.
                systemStatus = max(systemStatus, verdict.status)
                if (verdict.stopsRecording && Globals.recording) {
                    // The recording is stopped only while one is running. The verdict's status and
                    // message apply either way.
                    Globals.control.stopRecord()
                }
            }
            Globals.systemStatus = systemStatus
            Globals.systemStatusMessage = systemStatusLabel
            return storageType
        }

        /**
         * Converts block size times available block count through StorageRoot.gigabytes. StatFs
         * counts as available only the blocks usable by apps, not all free blocks.
         */
        fun getAvailableMemorySize(stat: StatFs): Double {
            // The arithmetic lives in StorageRoot; the device reading itself is StorageProbe.statFs.
            return StorageRoot.gigabytes(stat.blockSizeLong, stat.availableBlocksLong)
        }

        /**
         * Measures the device data partition, not the recording root passed to updateSystemStatus.
         */
        fun getAvailableInternalMemorySize(): Double {
            val path = Environment.getDataDirectory()
            return getAvailableMemorySize(StatFs(path.path))
        }

        fun getTotalMemorySize(stat: StatFs): Double {
            return StorageRoot.gigabytes(stat.blockSizeLong, stat.blockCountLong)
        }

        fun getTotalInternalMemorySize(): Double {
            val path = Environment.getDataDirectory()
            return getTotalMemorySize(StatFs(path.path))
        }

        /**
         * Reads the first line of the thermal zone file through a cat process and divides it by
         * 1000, so 48500 becomes 48.5. An empty line gives 51.0f. Any failure, including no output
         * or non-numeric text, is logged and gives 0.0f.
         */
        fun cpuTemperature(): Float {
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec("cat /sys/class/thermal/thermal_zone0/temp")
                // waitFor blocks until cat exits, so the output is complete before it is read.
                process.waitFor()
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val line: String = reader.use { it.readLine() }
                if (line.isNotEmpty()) {
                    return line.toFloat() / 1000.0f
                }
                return 51.0f
            } catch (e: java.lang.Exception) {
                Logger.error(logtag, "cpuTemperature: $e")
            } finally {
                process?.destroy()
            }
            return 0.0f
        }

        /**
         * Takes the text before the first comma of the exp_time line and multiplies it by 10, so
         * "25,..." gives 250. An empty line gives 1. A line without a comma makes substring throw,
         * which is logged and also gives 1.
         */
        fun shutterspeed(): Int {
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec("cat /sys/devices/platform/10990000.hsi2c/i2c-0/0-001a/exp_time")
                process.waitFor()
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String = reader.use { it.readLine() }
                var shutter = 1
                if (line.isNotEmpty()) {
                    val e = line.indexOf(',')
                    line = line.substring(0, e)
                    shutter = line.toInt() * 10
                }
                return shutter
            }
            catch (e: java.lang.Exception) {
                Logger.error(logtag, "Shutterspeed: $e")
            }
            finally {
                process?.destroy()
            }
            return 1
        }

        /**
         * Unlike the other readers, this one lets errors reach the caller. An unreadable file
         * throws IOException and a non-numeric line throws NumberFormatException. The finally
         * block closes the reader in both cases.
         */
        @Throws(IOException::class)
        fun gpuUtilisation(): Int {
            val reader: BufferedReader = BufferedReader(FileReader("/sys/devices/platform/13900000.mali/utilization"))
            try {
                val line: String? = reader.readLine()

                if (line != null) {
                    // Buffer to filter out peaks
                    mGPUUtilisation += (line.toInt() - mGPUUtilisation) / 5
                }
            } finally {
                reader.close()
            }
            return mGPUUtilisation
        }
    }
}
