package app.alveria.core.system

import android.content.Context
import android.content.SharedPreferences

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object Http {
    private fun <T> connect(url: String, timeout: Int, read: (HttpURLConnection) -> T): T {
        val connection = (URL(url).openConnection() as HttpURLConnection)
        connection.connectTimeout = timeout
        // The read timeout is twice the connect timeout, so get() allows 10 s to connect and 20 s
        // between reads.
        connection.readTimeout = timeout shl 1
        connection.setRequestProperty("User-Agent", "AlveRia")
        // Always disconnected, also when the answer is an error.
        try {
            // Any status outside 2xx throws IOException before read runs, so callers never see an
            // error body.
            if (connection.responseCode !in 200..299) throw IOException("GitHub answered ${connection.responseCode}")
            return read(connection)
        } finally { connection.disconnect() }
    }
    fun get(url: String): ByteArray =
        connect(url, 10_000) { it.inputStream.readBytes() }

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("alveria", Context.MODE_PRIVATE)
    fun spriteName(name: String) = name.replaceFirstChar { it.uppercase() }
    /**
     * For example, 0 gives "Off", 2000 gives "2 s" and 750 gives "750 ms".
     */
    fun longPressName(ms: Int) = if (ms == 0) "Off" else if (ms % 1000 == 0) "${ms / 1000} s" else "$ms ms"
}
