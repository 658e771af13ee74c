package com.valnotor.iptvtv.data

/** A series with its seasons, as get_series_info returns it. */
data class SeriesInfo(val series: Series, val seasons: List<SeriesSeason>)
