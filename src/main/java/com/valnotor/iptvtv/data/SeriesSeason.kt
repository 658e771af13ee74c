package com.valnotor.iptvtv.data

/** One season of a series with its episodes in server order. */
data class SeriesSeason(val number: Int, val episodes: List<Episode>)
