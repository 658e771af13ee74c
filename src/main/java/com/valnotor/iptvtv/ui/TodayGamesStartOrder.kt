/*
 * Sorts matches earliest first by startMinutes; ties return 0, leaving their relative order to the
 * sort.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.GameMatch

/** Chronological order by kick-off minutes. */
internal class TodayGamesStartOrder : Comparator<GameMatch> {
    override fun compare(a: GameMatch, b: GameMatch): Int =
        compareValues(a.startMinutes, b.startMinutes)
}
