package com.valnotor.iptvtv.data

/** Today's games found among the channels sent, and the stream ids that carry one. */
data class TodayGames(val games: List<TodayGameRow>, val matchedStreamIds: Set<String>)
