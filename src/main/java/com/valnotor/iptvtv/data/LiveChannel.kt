/*
 * Immutable live channel: id, name and stream URL are required; logo, category, EPG channel id and
 * number may be null.
 */
package com.valnotor.iptvtv.data

data class LiveChannel(
    val id: String,
    val name: String,
    val logo: String?,
    val categoryId: String?,
    val streamUrl: String,
    val epgChannelId: String?,
    val number: Int?,
)
