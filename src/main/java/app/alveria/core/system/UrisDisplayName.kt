/*
 * Looks up a uri's display name through the content resolver.
 */
package app.alveria.core.system

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

/**
 * Null when the column is absent or empty.
 */
fun Uri.displayName(context: Context): String? = querySimple(context, OpenableColumns.DISPLAY_NAME, Cursor::getString)
