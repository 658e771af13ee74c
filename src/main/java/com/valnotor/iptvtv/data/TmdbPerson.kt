package com.valnotor.iptvtv.data

/**
 * Used for both cast and crew lists; id defaults to null when omitted.
 */
data class TmdbPerson(val name: String, val role: String?, val photo: String?, val id: String? = null)  // photo = image URL
