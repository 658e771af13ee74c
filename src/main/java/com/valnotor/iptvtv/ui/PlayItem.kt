package com.valnotor.iptvtv.ui

/** An entry of a playback playlist. */
data class PlayItem(
    val title: String,
    val url: String,
    val episodeId: String?,
    val image: String?,
)
