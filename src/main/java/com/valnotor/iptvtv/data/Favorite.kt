package com.valnotor.iptvtv.data

/** A favourite row. */
data class Favorite(
    val kind: FavoriteKind,
    val itemId: String,
    val name: String?,
    val image: String?,
    val streamUrl: String?
)
