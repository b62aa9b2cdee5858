/*
 * Downloads an image, resolving a relative path against activity.apiBaseUrl, with an optional
 * bearer token, then on the UI thread saves the bytes through the activity and, when
 * shareAfterSave is set, offers to share the saved uri. A non-2xx status, an empty body or any
 * other exception shows a Toast and reports failure to the activity.
 */
package com.zenvivia.app

import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

class ShareImageDownloadAction(
    private val rawUrl: String,
    private val activity: MainActivity,
    private val authToken: String,
    private val filename: String,
    private val shareAfterSave: Boolean,
) : () -> Unit {
    override fun invoke() {
        try {
            val absolute =
                if (rawUrl.startsWith("http")) rawUrl
                else activity.apiBaseUrl.trimEnd(*charArrayOf()) + rawUrl
            val conn = URL(absolute).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.requestMethod = "GET"
            // The token is trimmed, and the header is sent only when something remains.
            if (authToken.trim().isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer ${authToken.trim()}")
            }
            val code = conn.responseCode
            // Non-2xx codes are turned into an exception here, so they take the catch path instead
            // of reading an error body.
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) throw IllegalStateException("empty image")
            activity.runOnUiThread {
                // The third argument is the negation of shareAfterSave, and the share prompt
                // appears only when saving returned a non-null uri.
                val uri = activity.saveShareImageBytes(bytes, filename, !shareAfterSave)
                if (uri != null && shareAfterSave) {
                    activity.promptShareImage(uri)
                }
            }
        } catch (e: Exception) {
            activity.runOnUiThread {
                // A null exception message becomes an empty string, so the Toast and the failure
                // notice may carry no text.
                val message = "${e.message ?: ""}"
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                activity.notifyShareImageSaved(false, message)
            }
        }
    }
}
