/*
 * Holds one movie as an immutable value; id, name, poster, categoryId and streamUrl must be
 * passed, while the other fields default to null.
 */
package com.valnotor.iptvtv.data

data class Movie(
    val id: String,
    val name: String,
    val poster: String?,
    val categoryId: String?,
    val streamUrl: String,
    val plot: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val durationSecs: Long? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val releaseDate: String? = null,
    val backdrop: String? = null,
    val duration: String? = null,
    val tmdbId: String? = null,
)
