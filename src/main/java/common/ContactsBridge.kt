/*
 * Shared steps of the contacts handlers: applying provider operations in one batch, walking ids in
 * chunks small enough for one IN (...) clause, and telling which properties go into a batch
 * (photos are written one by one afterwards).
 */
package common

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver

object ContactsBridge {
    /** Below SQLite's limit of 999 bound arguments in one statement. */
    private const val CHUNK_SIZE = 500

    fun applyOperations(
        resolver: ContentResolver,
        authority: String,
        operations: List<ContentProviderOperation>,
    ): Array<ContentProviderResult> = resolver.applyBatch(authority, ArrayList(operations))

    fun forEachBatch(ids: List<String>, block: (List<String>) -> Unit) = ids.chunked(CHUNK_SIZE).forEach(block)

    fun isBatchable(property: String): Boolean = property != "photo"
}
