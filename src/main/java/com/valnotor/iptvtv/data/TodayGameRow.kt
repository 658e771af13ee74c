package com.valnotor.iptvtv.data

/** One game of the day with its time, score, status and the stream ids of the channels that show it. */
data class TodayGameRow(
    val teamA: String,
    val teamB: String,
    val timeLabel: String,     // "20:30"
    val startMinutes: Int,
    val women: Boolean,
    val league: String?,
    val status: String?,
    val minute: String?,
    val scoreA: Int?,
    val scoreB: Int?,
    val crestA: String?,
    val crestB: String?,
    val channelStreamIds: List<String>,
)
