/*
 * Related movie entry: itemId and title are required, the other fields are nullable.
 */
package com.valnotor.iptvtv.data

data class RelatedMovie(
    val itemId: String,
    val name: String?,
    val title: String,
    val year: String?,
    val poster: String?,
    val voteAverage: Double?,
)
