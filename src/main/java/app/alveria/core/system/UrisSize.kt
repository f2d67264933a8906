package app.alveria.core.system

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

/**
 * This is null when the size is unknown, so callers must not treat null as zero.
 */
fun Uri.size(context: Context): Long? = querySimple(context, OpenableColumns.SIZE, Cursor::getLong)

// one column of the first row the uri answers with, null when it is missing or the query fails
internal fun <T> Uri.querySimple(context: Context, column: String, read: (Cursor, Int) -> T): T? =
    try {
        context.contentResolver.query(this, arrayOf(column), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(column)
            // getColumnIndex returns -1 for an absent column. An empty result fails moveToFirst.
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) read(cursor, index) else null
        }
    } catch (e: Exception) { null }
