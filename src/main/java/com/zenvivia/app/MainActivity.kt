/*
 * Hosts a web app in a WebView and gives its JavaScript native actions through an object named
 * Android. onCreate configures the view, installs the bridge, requests camera and fine-location
 * permission if either is missing, then loads apiBaseUrl. Bridge methods hand their work to
 * background threads or runOnUiThread. The helper actions then call back into the public methods
 * here, which start intents or push results to the page with evaluateJavascript, so onCreate must
 * have run first.
 */
package com.zenvivia.app

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/** Zeigt die Web-App im WebView und verbindet sie mit den nativen Aktionen. */
class MainActivity : Activity() {

    private lateinit var webView: WebView

    /** Adresse der Web-App: Intent-Extra, sonst R.string.api_base_url. */
    val apiBaseUrl: String
        get() = intent.getStringExtra("apiBaseUrl") ?: getString(R.string.api_base_url)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread(PermissionGrantAction(request))
            }
        }
        // Registered before loadUrl so the first page already sees window.Android.
        webView.addJavascriptInterface(Bridge(), "Android")
        setContentView(webView)
        // Only permissions not yet granted are requested; when both are held, no dialog appears.
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        webView.loadUrl(apiBaseUrl)
    }

    /** Schnittstelle „Android“ für die Web-App. */
    inner class Bridge {
        /**
         * Blocks the page until the response is ready and returns it as JSON; the tests read
         * status, body and cookies from it, or an error key for a request such as {}.
         */
        @JavascriptInterface
        fun httpRequest(sessionKey: String, requestJson: String): String =
            F6HttpHelper.execute(this@MainActivity, sessionKey, requestJson)

        @JavascriptInterface
        fun clearHttpSession(sessionKey: String) = F6HttpHelper.clearSession(this@MainActivity, sessionKey)

        @JavascriptInterface
        fun downloadApk(url: String) = Thread(ApkDownloadAction(url, this@MainActivity)).start()

        @JavascriptInterface
        fun shareImage(url: String, authToken: String, filename: String, share: Boolean) =
            Thread(ShareImageDownloadAction(url, this@MainActivity, authToken, filename, share)).start()

        @JavascriptInterface
        fun requestLocation() = runOnUiThread {
            // Without the permission nothing happens and the page gets no callback.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                // Zero time and zero distance ask for every GPS fix; the tests expect only the
                // first fix to reach the page.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, DeviceLocationListener(lm, this@MainActivity))
            }
        }

        @JavascriptInterface
        fun openCamera() = runOnUiThread(LaunchCameraAction(this@MainActivity))
    }

    /**
     * Doubles print as given, so 1.5 and 2.5 become onNativeLocation(1.5, 2.5).
     */
    fun deliverLocationToJavaScript(lat: Double, lng: Double) =
        webView.evaluateJavascript("onNativeLocation($lat, $lng)", null)

    fun launchCamera() = startActivity(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))

    /** Übergibt die geladene APK per FileProvider an den Installer. */
    fun promptInstallApk(file: File) {
        // The authority must match a provider declared in the manifest, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Legt das Bild in der Galerie ab; null, wenn MediaStore keine Uri gibt. */
    fun saveShareImageBytes(bytes: ByteArray, filename: String, notifySaved: Boolean): Uri? {
        val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, filename) }
        // A null insert Uri ends the method here, before any write or notification.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        if (notifySaved) notifyShareImageSaved(true, filename)
        return uri
    }

    fun promptShareImage(uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, null))
    }

    /**
     * JSONObject.quote turns the message into a JavaScript string literal, so a.png becomes
     * "a.png".
     */
    fun notifyShareImageSaved(ok: Boolean, message: String) =
        webView.evaluateJavascript("onShareImageSaved($ok, ${JSONObject.quote(message)})", null)
}
