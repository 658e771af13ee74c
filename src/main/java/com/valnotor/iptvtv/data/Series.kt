package com.valnotor.iptvtv.data

/**
 * A series of the Xtream list; only id and name are required. The light list carries poster,
 * category, plot and rating; get_series_info adds the rest.
 */
data class Series(
    val id: String,
    val name: String,
    val poster: String?,
    val categoryId: String?,
    val plot: String?,
    val rating: String?,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val releaseDate: String? = null,
    val backdrop: String? = null,
)
