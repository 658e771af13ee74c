package com.valnotor.iptvtv.ui

/** A playback request: what to play and its resume/live context. */
data class PlayRequest(
    val title: String,
    val url: String,
    val kind: String,
    val itemId: String,
    val episodeId: String? = null,
    val image: String? = null,
    val resumeSecs: Long = 0,
    val isLive: Boolean = false,
    val playlist: List<PlayItem>? = null,
    val playlistIndex: Int = 0,
)
