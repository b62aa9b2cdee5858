/*
 * Downloads an APK, from an absolute URL or from a path appended to activity.apiBaseUrl when the
 * string lacks an "http" prefix, into the cache directory, then asks the activity on the UI thread
 * to install it. Any failure, including an HTTP error status thrown by getInputStream, ends in a
 * long Toast.
 */
package com.zenvivia.app

import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Lädt die APK in den Cache, Installer per runOnUiThread. */
class ApkDownloadAction(
    private val url: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        try {
            val absolute =
                if (url.startsWith("http")) url
                else activity.apiBaseUrl.trimEnd(*charArrayOf()) + url
            val conn = URL(absolute).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            conn.requestMethod = "GET"
            conn.inputStream.use { input ->
                val dir = File(activity.cacheDir, "apk_updates").apply { mkdirs() }
                // The fixed name means each download overwrites the previous file.
                val out = File(dir, "store-butler-update.apk")
                FileOutputStream(out).use { fos -> input.copyTo(fos) }
                // This runs only after the output stream has been closed, so the install prompt
                // sees the complete file.
                activity.runOnUiThread { activity.promptInstallApk(out) }
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                Toast.makeText(activity, "${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
