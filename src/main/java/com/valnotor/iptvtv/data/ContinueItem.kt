/*
 * Pairs an item and an optional episode with a playback position and duration, both in seconds.
 */
package com.valnotor.iptvtv.data

data class ContinueItem(
    val kind: String,
    val itemId: String,
    val episodeId: String?,
    val name: String?,
    val image: String?,
    val streamUrl: String?,
    val positionSecs: Long,
    val durationSecs: Long,
)
