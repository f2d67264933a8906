package app.alveria.core.system

import android.database.Cursor

/**
 * Reads the long in column [i] of a cursor; used for the size.
 */
internal object SizeGetter : Function2<Cursor, Int, Long> {
    /**
     * The cursor must already sit on a row, and the column index comes from the caller.
     */
    override fun invoke(cursor: Cursor, i: Int): Long = cursor.getLong(i)
}
