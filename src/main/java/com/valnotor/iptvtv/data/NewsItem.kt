/*
 * Holds one news entry; link, image and summary may be null.
 */
package com.valnotor.iptvtv.data

data class NewsItem(
    val title: String,
    val source: String,
    val topic: String,
    val link: String?,
    val image: String?,         // image URL
    val summary: String?,
    val publishedAt: Long
)
