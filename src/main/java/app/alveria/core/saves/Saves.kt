/*
 * Lists zip save archives in the saves directory, newest first, and skips staging files. It also
 * reads a preview image out of one archive. preview finds the first entry named preview.jpg in any
 * folder and decodes it at reduced size. It then passes the bitmap to trimBlack, and any exception
 * is logged and turns into null. previewKey adds the modification time to the path, so a cached
 * preview no longer matches once the archive is rewritten.
 */
package app.alveria.core.saves

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import app.alveria.core.system.Paths
import java.io.File
import java.util.zip.ZipFile

/** Helpers for the zip save files. */
object Saves {

    /** MIME types some file pickers use for .zip archives. */
    val MIME_TYPES = listOf(
        "application/zip", "application/x-zip-compressed", "application/octet-stream")

    /**
     * Save archives, newest first. ".tmp.zip" files are staging files,
     * not real saves, and are skipped here.
     */
    fun all(paths: Paths): List<File> = paths.saves
        .listFiles { f -> f.name.endsWith(".zip") && !f.name.endsWith(".tmp.zip") }
        ?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** The newest save archive, or null when there is none. */
    fun newest(paths: Paths): File? = all(paths).firstOrNull()

    /**
     * The preview.jpg capture in a save archive with its black borders
     * trimmed, or null when the archive has none or can't be read.
     *
     * [inSampleSize] is handed to [BitmapFactory] to decode at reduced size; 1 is full size.
     */
    fun preview(file: File, inSampleSize: Int = 1): Bitmap? = try {
        // Both the archive and the entry stream are inline use blocks, so they are closed even
        // when no entry is found and the function returns null from inside.
        ZipFile(file).use { zip ->
            val entry = zip.entries().asSequence()
                .firstOrNull { it.name.substringAfterLast('/') == "preview.jpg" }
                ?: return null
            zip.getInputStream(entry).use { input ->
                val opts = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
                // A failed decode yields null and skips trimming.
                BitmapFactory.decodeStream(input, null, opts)?.let(::trimBlack)
            }
        }
    } catch (e: Exception) {
        // Exceptions from opening, scanning or decoding all end here, so a corrupt or unreadable
        // archive just has no preview.
        Log.w("AlveRia", "No preview from ${file.name}", e)
        null
    }

    /** Cache key for [preview]'s result: file path + mtime. */
    fun previewKey(file: File): String = "${file.path}@${file.lastModified()}"

    /**
     * Strips near-black border columns and rows (channel sum below 40) and
     * returns the remaining area, or the bitmap unchanged when less than
     * half of either dimension would remain.
     */
    fun trimBlack(b: Bitmap): Bitmap {
        // Each pixel counts as black when red plus green plus blue is below 40.
        fun Bitmap.blackColumn(x: Int) =
            (0 until height).all { (getPixel(x, it).let { p ->
                Color.red(p) + Color.green(p) + Color.blue(p) } < 40) }
        fun Bitmap.blackRow(y: Int) =
            (0 until width).all { (getPixel(it, y).let { p ->
                Color.red(p) + Color.green(p) + Color.blue(p) } < 40) }

        // l and t are the first rows and columns kept; r and btm are exclusive ends.
        var l = 0; var r = b.width; var t = 0; var btm = b.height
        // Example: on a 100-wide image with black columns 0–9 and 90–99, l becomes 10 and r
        // becomes 90, keeping 80 columns. Each scan stops at the midpoint, so an all-black image
        // is never cut to nothing.
        while (l < b.width / 2 && b.blackColumn(l)) l++
        while (r > b.width / 2 && b.blackColumn(r - 1)) r--
        while (t < b.height / 2 && b.blackRow(t)) t++
        while (btm > b.height / 2 && b.blackRow(btm - 1)) btm--
        if (r - l < b.width / 2 || btm - t < b.height / 2) return b
        // Crops the original in place using the computed offsets and sizes.
        return Bitmap.createBitmap(b, l, t, r - l, btm - t)
    }
}
