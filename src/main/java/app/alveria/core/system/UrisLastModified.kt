/*
 * Reads a document's last-modified time through the content resolver.
 */
package app.alveria.core.system

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Null when missing or the query throws.
 */
fun Uri.lastModified(context: Context): Long? =
    querySimple(context, DocumentsContract.Document.COLUMN_LAST_MODIFIED, Cursor::getLong)
