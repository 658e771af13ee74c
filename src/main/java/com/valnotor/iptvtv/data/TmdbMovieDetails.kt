package com.valnotor.iptvtv.data

/** TMDB data for the movie detail screen. null fields = TMDB had none. */
data class TmdbMovieDetails(
    val logoUrl: String?,          // title logo image URL
    val tagline: String?,
    val voteAverage: Double?,      // TMDB user score /10
    val certBr: String?,           // Brazilian age certification
    val cast: List<TmdbPerson>,
    val crew: List<TmdbPerson>,
    val companies: List<TmdbCompany>   // production companies
)
