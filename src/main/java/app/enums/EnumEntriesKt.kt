package app.enums

/**
 * Wraps the given array in an EnumEntriesList, which keeps that array as its backing store.
 */
internal fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
