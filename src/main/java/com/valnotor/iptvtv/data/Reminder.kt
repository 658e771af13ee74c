package com.valnotor.iptvtv.data

/**
 * A program reminder, carrying the channel's fields along with it.
 */
data class Reminder(
    val id: String,
    val channelId: String,
    val channelName: String?,
    val channelStreamUrl: String?,
    val channelLogo: String?,
    val programTitle: String?,
    /** Program start time. */
    val startTs: Long,
)
