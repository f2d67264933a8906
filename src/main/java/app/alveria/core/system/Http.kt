/*
 * Runs HTTP requests through connect, which sets timeouts and headers, optionally streams a POST
 * body, rejects non-2xx codes and lends the open connection to a handler before always
 * disconnecting. post discards the response, and prefs returns the app's private preferences.
 */
package app.alveria.core.system

import android.content.Context
import android.content.SharedPreferences

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Http {
    /**
     * Opens [address], POSTing [body] when one is given, and hands the connection to [handler]
     * before closing it. Answers outside 2xx throw an [IOException].
     */
    internal fun <T> connect(
        address: String,
        timeout: Int = 15_000,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        handler: (HttpURLConnection) -> T
    ): T {
        // The setting alveria.server (unset on a phone) points the *.example hosts at a server of one's own.
        val url = URL(System.getProperty("alveria.server")?.let { address.replaceFirst(Regex("^https://[^/]+\\.example(?=/|$)"), it) } ?: address)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = timeout
        // The read timeout is twice the connect timeout, so the default 15000 ms allows 30000 ms of
        // reading, and get() allows 10 s to connect and 20 s between reads.
        connection.readTimeout = timeout shl 1
        connection.setRequestProperty("User-Agent", "AlveRia")
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // Always disconnected, also when the answer is an error.
        try {
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request, so the handler only ever sees a 2xx response.
            when (val code = connection.responseCode) {
                in 200..299 -> return handler(connection)
                else -> throw IOException("${url.host} answered $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    /** POSTs [body] to the report endpoint as [contentType]. */
    internal fun post(body: ByteArray, contentType: String, headers: Map<String, String>) {
        // The caller's headers are copied before Content-Type is added, so their map is left unchanged
        // and contentType overrides any Content-Type they passed.
        connect("https://reports.example/report", 20_000, if (headers.isEmpty()) mapOf("Content-Type" to contentType) else LinkedHashMap(headers).apply { put("Content-Type", contentType) }, body) { }
    }

    fun get(url: String): ByteArray =
        connect(url, 10_000) { it.inputStream.readBytes() }

    @JvmStatic
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("alveria", Context.MODE_PRIVATE)
    fun spriteName(name: String) = name.replaceFirstChar { it.uppercase() }
    fun spriteName(quality: Settings.SpriteQuality) = spriteName(quality.id)
    /**
     * For example, 0 gives "Off", 2000 gives "2 s" and 750 gives "750 ms".
     */
    fun longPressName(ms: Int) = if (ms == 0) "Off" else if (ms % 1000 == 0) "${ms / 1000} s" else "$ms ms"
}
