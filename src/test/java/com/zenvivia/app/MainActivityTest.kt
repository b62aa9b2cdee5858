/*
 * Starts MainActivity without extras and checks the page it loads and the registered Android
 * interface.
 */
package com.zenvivia.app

import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start: MainActivity aus dem Manifest lädt apiBaseUrl mit der Brücke „Android“. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsWebAppWithBridge() {
        val webView = shadowOf(Robolectric.setupActivity(MainActivity::class.java)).contentView as WebView
        // With no apiBaseUrl extra, the address falls back to the api_base_url resource.
        assertEquals("http://localhost:8080", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
    }
}
