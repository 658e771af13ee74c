/*
 * One episode with its season and episode numbers, a stream URL, and nullable extras.
 */
package com.valnotor.iptvtv.data

data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episode: Int,
    val poster: String?,
    val streamUrl: String,
    val plot: String?,
    val durationSecs: Long?
)
