/*
 * Holds news preferences: interests, an optional team, and topics as string pairs.
 */
package com.valnotor.iptvtv.data

data class NewsProfile(
    val interests: List<String>,
    val team: String?,
    val topics: List<Pair<String, String>>,
)
