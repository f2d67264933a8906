package app.alveria.core.system

import android.database.Cursor

/**
 * Reads the string in column [i] of a cursor; used for the display name.
 */
internal object DisplayNameGetter : Function2<Cursor, Int, String?> {
    /**
     * Kept nullable because a cursor may hand back null for an empty column.
     */
    override fun invoke(cursor: Cursor, i: Int): String? = cursor.getString(i)
}
