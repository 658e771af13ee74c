/*
 * A featured title of a given ContentKind, with nullable poster, backdrop and plot.
 */
package com.valnotor.iptvtv.data

data class FeaturedItem(
    val kind: ContentKind,
    val id: String,
    val title: String,
    val poster: String?,
    val backdrop: String?,
    val plot: String?
)
