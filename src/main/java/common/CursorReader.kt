/*
 * Null-safe cursor reads by column name: a missing column or a null value gives null, or the
 * default.
 */
package common

import android.database.Cursor

object CursorReader {
    fun getLong(cursor: Cursor, column: String): Long? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getLong(index)
    }

    fun Cursor.stringOrNull(column: String): String? {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) null else getString(index)
    }

    fun Cursor.stringOrDefault(column: String, default: String): String = stringOrNull(column) ?: default
}
