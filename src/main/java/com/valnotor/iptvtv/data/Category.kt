package com.valnotor.iptvtv.data

/** A live, movie or series category of the Xtream server. */
data class Category(val id: String, val name: String, val kind: ContentKind)
