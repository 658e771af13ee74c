package com.valnotor.iptvtv.data

/**
 * One production company in TmdbMovieDetails.companies; name is non-null, logo may be absent.
 */
data class TmdbCompany(val name: String, val logo: String?)   // logo = image URL, if any
