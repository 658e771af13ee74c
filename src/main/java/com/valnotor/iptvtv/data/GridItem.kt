package com.valnotor.iptvtv.data

/**
 * A movie or series card of the catalog grids and the search index. Only id and name are required;
 * added (epoch seconds) orders the latest titles.
 */
data class GridItem(
    val id: String,
    val name: String,
    val poster: String?,
    val year: String? = null,
    val rating: Double? = null,
    val categoryId: String? = null,
    val added: Long? = null,
)
