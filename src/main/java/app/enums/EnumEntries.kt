/*
 * A read-only List over an enum's constants, in ordinal order.
 */
package app.enums

interface EnumEntries<E : Enum<E>> : List<E>
