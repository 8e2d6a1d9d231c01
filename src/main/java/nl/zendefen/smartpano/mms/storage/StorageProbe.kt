/*
 * The device side of the recording storage: file system statistics, the identity of a folder
 * (st_dev/st_ino plus the mount holding it), a write probe and the mount table. The rules that
 * use these readings live in StorageRoot.
 */
package nl.zendefen.smartpano.mms.storage

import android.os.StatFs

import java.io.File
import java.nio.file.Files

object StorageProbe {

    private const val MOUNTS = "/proc/mounts"

    /** Null when the path cannot be read (missing or unmounted). */
    fun statFs(path: String): StatFs? = try {
        StatFs(path)
    } catch (e: Exception) {
        null
    }

    /** Device and inode of [folder] and the mount point of [root]; null when it cannot be read. */
    fun identity(folder: String, root: String): StorageRoot.Identity? = try {
        val st = Files.readAttributes(File(folder).toPath(), "unix:dev,ino")
        StorageRoot.Identity(
            (st["dev"] as Number).toLong(), (st["ino"] as Number).toLong(),
            StorageRoot.findMount(readMounts(), root)?.mountPoint
        )
    } catch (e: Exception) {
        null
    }

    /** Writes and deletes a small file in [root]. */
    fun probeWritable(root: String): Boolean {
        val probe = File(root, ".write_probe_" + android.os.Process.myPid())
        return try {
            probe.writeText("probe")
            probe.delete()
        } catch (e: Exception) {
            probe.delete()
            false
        }
    }

    /** The current mount table; empty when it cannot be read. */
    fun readMounts(): List<StorageRoot.Mount> = try {
        StorageRoot.parseMounts(File(MOUNTS).readLines())
    } catch (e: Exception) {
        emptyList()
    }
}
