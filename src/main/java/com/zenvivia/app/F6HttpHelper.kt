/*
 * Runs one HTTP request described by a JSON string and returns a JSON string result, so callers
 * never see an exception. Cookies are kept per sessionKey as one "name=value; name=value" string
 * in private SharedPreferences. Each call loads that string, sends it as the Cookie header, merges
 * any Set-Cookie response headers into it and saves it again. clearSession drops a session's
 * cookies.
 */
package com.zenvivia.app

import android.content.Context
import android.util.Base64
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * HTTP-Aufrufe, deren Cookies über mehrere Aufrufe erhalten bleiben
 * (SharedPreferences pro Session).
 */
object F6HttpHelper {

    private const val PREFS = "f6_http_cookies"

    fun execute(context: Context, sessionKey: String, requestJson: String): String {
        return try {
            val request = JSONObject(requestJson)
            val url = request.getString("url")
            // The method defaults to GET and is uppercased, so "post" is sent as POST.
            val method = request.optString("method", "GET").uppercase(Locale.US)
            val headers = request.optJSONObject("headers") ?: JSONObject()
            val body = request.optString("body", "")
            val bodyBase64 = request.optString("bodyBase64", "")
            // The timeout is clamped and used for both connecting and reading: 1000 becomes 5000,
            // 200000 becomes 120000.
            val timeout = request.optInt("timeoutMs", 30_000).coerceIn(5000, 120_000)

            var cookies = loadCookies(context, sessionKey)
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.instanceFollowRedirects = true
            conn.doInput = true

            val keys = headers.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                conn.setRequestProperty(k, headers.getString(k))
            }
            // Set after the caller's headers, so a stored cookie string replaces any Cookie header
            // the request supplied.
            if (cookies.isNotBlank()) {
                conn.setRequestProperty("Cookie", cookies)
            }

            // bodyBase64 wins and is sent even with GET; a plain body is UTF-8 encoded and dropped
            // for GET and HEAD; with neither, no body is written.
            val outBytes: ByteArray? = when {
                bodyBase64.isNotBlank() -> Base64.decode(bodyBase64, Base64.DEFAULT)
                body.isNotBlank() && method != "GET" && method != "HEAD" ->
                    body.toByteArray(Charsets.UTF_8)
                else -> null
            }
            if (outBytes != null) {
                conn.doOutput = true
                DataOutputStream(conn.outputStream).use { it.write(outBytes) }
            }

            val status = conn.responseCode
            // Status 400 and above is read from the error stream, which may be null; an absent
            // stream yields an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val respBody = stream?.use { readAll(it) } ?: ""

            // Cookies are merged and saved for error statuses too; they are not saved when an
            // exception is thrown.
            cookies = mergeSetCookie(cookies, conn.headerFields)
            saveCookies(context, sessionKey, cookies)

            JSONObject()
                .put("", true)
                .put("status", status)
                .put("body", respBody)
                .put("cookies", cookies)
                .toString()
        } catch (e: Exception) {
            // A missing exception message is reported as "network".
            JSONObject()
                .put("", false)
                .put("error", e.message ?: "network")
                .toString()
        }
    }

    fun clearSession(context: Context, sessionKey: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(sessionKey).apply()
    }

    private fun readAll(stream: InputStream): String =
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }

    private fun loadCookies(context: Context, sessionKey: String): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(sessionKey, "") ?: ""

    private fun saveCookies(context: Context, sessionKey: String, cookies: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(sessionKey, cookies).apply()
    }

    /**
     * Keeps only the leading name=value of each Set-Cookie value, dropping attributes such as Path
     * or Expires. A new value replaces an existing cookie of the same name: "a=1; b=2" plus "b=3;
     * Path=/" gives "a=1; b=3". The null header key of the status line fails the name check and is
     * skipped.
     */
    private fun mergeSetCookie(existing: String, headerFields: Map<String?, List<String>>): String {
        val map = parseCookieHeader(existing).toMutableMap()
        for ((key, values) in headerFields) {
            if (!key.equals("Set-Cookie", ignoreCase = true)) continue
            for (setCookie in values) {
                val part = setCookie.split(";").firstOrNull()?.trim() ?: continue
                val eq = part.indexOf('=')
                if (eq <= 0) continue
                val name = part.substring(0, eq).trim()
                val value = part.substring(eq + 1).trim()
                if (name.isNotBlank()) map[name] = value
            }
        }
        return map.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * The linked map keeps insertion order, so re-joined cookies stay in their stored order. Parts
     * without "=" or with an empty name are skipped, and a value keeps everything after its first
     * "=".
     */
    private fun parseCookieHeader(raw: String): Map<String, String> {
        val map = linkedMapOf<String, String>()
        for (part in raw.split(";")) {
            val eq = part.indexOf('=')
            if (eq <= 0) continue
            val k = part.substring(0, eq).trim()
            val v = part.substring(eq + 1).trim()
            if (k.isNotBlank()) map[k] = v
        }
        return map
    }
}
