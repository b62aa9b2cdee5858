/*
 * Drives every Bridge method of a Robolectric MainActivity against a local HttpServer on a free
 * port and checks the resulting intents, toasts, content writes and JavaScript calls. setUp starts
 * the server, grants both permissions so onCreate requests none, and passes the server address as
 * apiBaseUrl. Downloads run on background threads and UI work is posted to the main looper. Each
 * check therefore goes through await, which idles that looper and polls until a condition holds.
 */
package com.zenvivia.app

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jede Aufgabe der App über die Brücke „Android“, gegen einen lokalen HTTP-Server. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val payload = byteArrayOf(1, 2, 3)
    /**
     * One entry per request, in order; the entry is null when no Cookie header was sent.
     */
    private val cookies = mutableListOf<String?>()
    private var auth: String? = null
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url = "http://127.0.0.1:${server.address.port}"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: MainActivity.Bridge

    @Before
    fun setUp() {
        // Every path answers with the three payload bytes; /login also sets sid=abc, and /missing
        // answers 404.
        server.createContext("/") { ex ->
            cookies += ex.requestHeaders.getFirst("Cookie")
            auth = ex.requestHeaders.getFirst("Authorization")
            if (ex.requestURI.path == "/login") ex.responseHeaders.add("Set-Cookie", "sid=abc; Path=/")
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, 3)
            ex.responseBody.use { it.write(payload) }
        }
        server.start()
        // Granted before the activity is built, so onCreate requests nothing and requestLocation
        // may proceed.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("apiBaseUrl", url)).setup().get()
        webView = shadowOf(activity).contentView as WebView
        bridge = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.Bridge
    }

    @After
    fun tearDown() = server.stop(0)

    /** Lässt den Main-Looper laufen, bis done() gilt (Hintergrund-Threads). */
    private fun await(done: () -> Boolean = { true }) {
        // 200 rounds of 25 ms give roughly five seconds before failing.
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    private fun started(): Intent {
        // Peeking waits without consuming the intent; nextStartedActivity then removes it, so the
        // following call sees the next start.
        await { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun js() = shadowOf(webView).lastEvaluatedJavascript

    private fun request(session: String, path: String) =
        JSONObject(bridge.httpRequest(session, """{"url":"$url$path","method":"POST","body":"x"}"""))

    @Test
    fun httpRequestKeepsCookiesPerSession() {
        val login = request("a", "/login")
        assertEquals(200, login.getInt("status"))
        assertEquals(String(payload), login.getString("body"))
        // Only the name and value arrive, without the Path attribute.
        assertEquals("sid=abc", login.getString("cookies"))
        request("a", "/page")
        assertEquals("sid=abc", cookies.last())
        request("b", "/page")
        // Session b never logged in, so its request carries no cookie.
        assertNull(cookies.last())
        // A request without a url yields an error object.
        assertTrue(JSONObject(bridge.httpRequest("a", "{}")).has("error"))
    }

    @Test
    fun clearHttpSessionDropsCookies() {
        request("a", "/login")
        bridge.clearHttpSession("a")
        request("a", "/page")
        assertNull(cookies.last())
    }

    @Test
    fun downloadApkOpensInstallerOrToasts() {
        bridge.downloadApk("/app.apk")
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        // Reading the content Uri returns the served bytes, which shows the download was stored
        // whole.
        assertArrayEquals(payload, activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
        bridge.downloadApk("/missing")
        await { ShadowToast.getLatestToast() != null }
    }

    @Test
    fun shareImageSavesSharesOrReports() {
        val saved = ByteArrayOutputStream()
        // The test expects the first insert at EXTERNAL_CONTENT_URI/1; writes to it collect in
        // saved.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "1"), saved)
        bridge.shareImage("/img.png", "tok", "a.png", false)
        await { js() != null }
        assertEquals("Bearer tok", auth)
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals("a.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertArrayEquals(payload, saved.toByteArray())
        assertEquals("onShareImageSaved(true, \"a.png\")", js())

        bridge.shareImage("/img.png", "tok", "b.png", true)
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The second insert gets row 2, which the chooser's inner send intent carries.
        assertEquals(Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "2"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        bridge.shareImage("/missing", "", "c.png", false)
        await { ShadowToast.getLatestToast() != null }
        // A 404 still reaches the page, with false as the first argument.
        assertTrue(js().startsWith("onShareImageSaved(false, "))
    }

    @Test
    fun requestLocationDeliversFirstFixOnly() {
        bridge.requestLocation()
        // The default condition is already true, so this just runs the posted main-thread work
        // once.
        await()
        val lm = shadowOf(activity.getSystemService(LocationManager::class.java))
        for (lat in listOf(1.5, 3.0)) {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 2.5 })
            await()
        }
        // The later fix at 3.0 left no trace, so only the first fix reached the page.
        assertEquals("onNativeLocation(1.5, 2.5)", js())
    }

    @Test
    fun openCameraStartsStillImageCamera() {
        bridge.openCamera()
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().action)
    }

    @Test
    fun pagePermissionRequestIsGranted() {
        var granted: Array<String>? = null
        // The fake records what grant receives so the test can compare it with the requested
        // resources.
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        }
        shadowOf(webView).webChromeClient.onPermissionRequest(request)
        await()
        assertArrayEquals(request.resources, granted)
    }
}
