package com.valnotor.iptvtv.data

/** Server-provided metadata for the active user. */
data class ServerMeta(
    val id: String?,           // server id
    val name: String?,         // server/portal name
    val adultLiveCategoryIds: Set<String>,   // Live categories flagged adult
    val adultVodCategoryIds: Set<String>,    // VOD/movie categories flagged adult
    val kidsCategoryId: String?,  // the server's own "Kids" Live category id, or null
    // Kids category ids per section (Live, VOD, Series).
    val kidsLiveCategoryIds: Set<String> = emptySet(),
    val kidsVodCategoryIds: Set<String> = emptySet(),
    val kidsSeriesCategoryIds: Set<String> = emptySet(),
    val gamesCategoryId: String?,  // the "Games" category id, or null
    val moviesNewCategoryId: String? = null,
    val seriesNewCategoryId: String? = null
)
