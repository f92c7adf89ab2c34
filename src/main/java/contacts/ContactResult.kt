/*
 * The contact ids a filter matched; null when no filter applies.
 */
package contacts

class ContactResult(private val ids: List<String>?) {
    fun contactIds(): List<String>? = ids
}
