package com.valnotor.iptvtv.data

/** One entry in a person's filmography. [localItemId] is optional. */
data class ActorCredit(
    val tmdbId: String,
    val kind: String,
    val title: String,
    val year: String?,
    val character: String?,
    val poster: String?,
    val voteAverage: Double?,
    val localItemId: String? = null
)
