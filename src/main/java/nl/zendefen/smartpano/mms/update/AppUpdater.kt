/*
 * App update ordered by the hub: downloads the newest APK the hub offers on its Update tab,
 * GET <mms_endpoint>/update/latest.apk, into workDir, checks that it is this app, and installs it.
 * One update at a time, on a background thread; none while a recording is busy (checked before the
 * download and again before the install). Progress and refusals go through report.
 */
package nl.zendefen.smartpano.mms.update

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdater(
    private val workDir: File,
    private val packageName: String,
    private val isBusy: () -> Boolean,
    private val packageOf: (File) -> String?,
    private val install: (File) -> Unit,
    private val report: (warning: Boolean, text: String) -> Unit
) {
    private val running = AtomicBoolean(false)

    /** False when an update is already running. */
    fun start(mmsEndpoint: String, params: Map<String, Any?>): Boolean {
        if (!running.compareAndSet(false, true)) return false
        Thread({
            try {
                update(mmsEndpoint.trimEnd('/') + "/update/latest.apk")
            } catch (e: Exception) {
                report(true, "App update failed: ${e.message}")
            } finally {
                running.set(false)
            }
        }, "AppUpdater").start()
        return true
    }

    private fun update(url: String) {
        if (isBusy()) {
            report(true, "No app update during a recording")
            return
        }
        report(false, "Downloading the app update from $url")
        val apk = download(url)
        val pkg = packageOf(apk)
        if (pkg != packageName) {
            report(true, "The downloaded file is no update of $packageName (package: $pkg)")
            return
        }
        if (isBusy()) {
            report(true, "A recording started: the app update is not installed")
            return
        }
        report(false, "Installing the app update; the app restarts")
        install(apk)
    }

    private fun download(url: String): File {
        workDir.mkdirs()
        val apk = File(workDir, "update.apk")
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("the hub answered ${connection.responseCode} for $url")
            }
            connection.inputStream.use { input -> apk.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
        return apk
    }
}
