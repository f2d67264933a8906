/*
 * Shared helpers for the core. They read app metadata from a Context, parse JSON text and convert
 * JSON arrays into typed arrays and lists, read and hash files, and run work on a named background
 * thread. That last helper reports the result back on the main thread through one lazily created
 * main-looper Handler. The functions are independent of one another, except that background posts
 * through mainHandler.
 */
package app.alveria.core.system

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread

/** The app's version name, or "0" when it has none. */
fun Context.appVersion(): String =
    @Suppress("DEPRECATION")
    packageManager.getPackageInfo(packageName, 0).versionName ?: "0"

/** Whether the app is built debuggable. */
fun Context.isDebuggable(): Boolean {
    val info = applicationInfo
    val flags = info.flags
    // A nonzero result of masking the flags with FLAG_DEBUGGABLE means the bit is set.
    return (flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

/** JSON text as a JSONObject, or nothing when the text is missing or not JSON. */
fun String?.jsonOrNull(): JSONObject? = if (this == null) null else runCatching { JSONObject(this) }.getOrNull()

/** Runs [work] on a named thread and hands its result, or its failure, to [done] on the main thread. */
fun <T> background(name: String, work: () -> T, done: (Result<T>) -> Unit) {
    thread(name = "alveria-$name") {
        // Holds the value on success or the caught Throwable, so the outcome can be handed off
        // outside the catch.
        val value = try {
            Result.success(work())
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Success and failure both reach the main thread, after the thread's work has ended.
        mainHandler.post { done(value) }
    }
}

/** The file as text, or nothing when it can't be read. */
fun File.readOrEmpty(): String = runCatching { readText() }.getOrDefault("")

/**
 * Created on first use and bound to the main looper, so it can be touched first from any thread
 * and still delivers on the main thread.
 */
val mainHandler: Handler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

/** A JSON number array as the floats it is. */
fun JSONArray.floats(): FloatArray = FloatArray(length()) { getDouble(it).toFloat() }

/** A JSON numeric array as the integers it is. */
fun JSONArray.ints(): IntArray = IntArray(length()) { getInt(it) }

/** A JSON array as the objects it holds. */
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

/** The file's SHA-256 digest as lowercase hex. */
fun File.sha256(): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The file is read in 64 KiB chunks, so large files are hashed without being loaded whole.
    val chunk = ByteArray(65536)
    inputStream().use { input ->
        while (true) {
            val read = input.read(chunk)
            // read returns -1 at end of stream. Stopping on any non-positive count also ends the
            // loop on that signal.
            if (read <= 0) {
                break
            }
            digest.update(chunk, 0, read)
        }
    }
    // Each byte, negative ones included, becomes two hex digits, so the 32-byte digest yields 64
    // characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
