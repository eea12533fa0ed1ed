/*
 * Reads a cursor column by name with a fallback: getColumnIndex answers -1 for an unknown column,
 * and that check runs before isNull, so an absent column and a SQL null both give the default.
 */
package app.media

import android.database.Cursor

/** The column's value, or the default when the column is missing or null. */
internal fun Cursor.getLong(column: String, default: Long): Long {
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) default else getLong(index)
}

internal fun Cursor.getString(column: String, default: String): String {
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) default else getString(index)
}
