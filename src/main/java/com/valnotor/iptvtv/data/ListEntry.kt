/*
 * Immutable list row: id and label are required, subtitle may be null, and active flags the row.
 */
package com.valnotor.iptvtv.data

data class ListEntry(val id: String, val label: String, val subtitle: String?, val active: Boolean)
