package com.valnotor.iptvtv.data

/** A single programme on an EPG schedule. */
data class EpgEntry(
    val title: String,
    val description: String?,
    val start: Long,
    val end: Long
)
