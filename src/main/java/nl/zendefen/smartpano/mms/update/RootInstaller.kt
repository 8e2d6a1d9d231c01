/*
 * Installs an APK over the running app as root (su -c pm install -r), like ExternalApp.forceStop
 * stops other apps. The caller restarts whatever the install stops.
 */
package nl.zendefen.smartpano.mms.update

import java.io.File
import java.io.IOException

class RootInstaller {

    /** Blocks until pm is done; a non-zero exit throws with pm's error output. */
    fun install(apk: File) {
        val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "pm install -r " + apk.absolutePath))
        try {
            val errors = process.errorStream.bufferedReader().use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IOException("pm install of ${apk.name} failed ($code): $errors")
        } finally {
            process.outputStream.close()
            process.inputStream.close()
            process.destroy()
        }
    }
}
