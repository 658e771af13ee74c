/*
 * Tests pure data-layer functions on the plain JVM, with no runner or server. GamesParser turns
 * channel names into games and classifies games by the clock. Backend.cleanTitleYear splits a year
 * off a title, and Activation.normalizeDns completes server addresses.
 */
package com.valnotor.iptvtv.data

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/** The data layer's rules that need no server. */
class DataRulesTest {
    /**
     * Only the id and name matter to the parser here. The stream URL is built from the id.
     */
    private fun ch(id: String, name: String) = LiveChannel(id, name, null, "9", "http://x/live/u/p/$id", null, null)

    /**
     * Keys read time|TEAMA|TEAMB|flag: "9:05" is padded to "09:05" and names are uppercased. The
     * flag is true for the "(F)" and "Feminino" rows, and "Feminino" is dropped from the team.
     * Channels 1 and 4 share a key despite case and their different tails. "Globo HD", which has
     * no time, yields no game, and games are sorted by time.
     */
    @Test fun gamesParserGroupsChannelsOfOneGameAndSortsByTime() {
        val games = GamesParser.parse(listOf(
            ch("1", "21:45 Flamengo x Palmeiras - Brasileirão"),
            ch("2", "Globo HD"),
            ch("3", "Jogo 9:05 Santos vs Grêmio (F)"),
            ch("4", "21:45 FLAMENGO X PALMEIRAS 2"),
            ch("5", "19:00 Corinthians Feminino x Ferroviária Feminino"),
        ))
        assertEquals(listOf("09:05|SANTOS|GRÊMIO|true", "19:00|CORINTHIANS|FERROVIÁRIA|true", "21:45|FLAMENGO|PALMEIRAS|false"),
            games.map { it.key })
        assertEquals(listOf("1", "4"), games[2].channels.map { it.id })
        assertEquals("Santos" to "Grêmio", games[0].teamA to games[0].teamB)
    }

    /**
     * Kickoff is given in minutes since midnight (20×60+30 = 20:30). From 20:00 the game is
     * upcoming, at 22:39 it is live, and at 22:41 it has ended, so the live window closes between
     * 129 and 131 minutes after kickoff. `at` keeps today's date and the current seconds.
     */
    @Test fun gameStatusFollowsKickoffAndTheLiveWindow() {
        val at = { h: Int, m: Int -> Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }.timeInMillis }
        assertEquals(GameStatus.UPCOMING, GamesParser.statusOf(20 * 60 + 30, at(20, 0)))
        assertEquals(GameStatus.LIVE, GamesParser.statusOf(20 * 60 + 30, at(22, 39)))
        assertEquals(GameStatus.ENDED, GamesParser.statusOf(20 * 60 + 30, at(22, 41)))
    }

    /**
     * Returns title to year, taking the year from "(2021)" or from a bare trailing year.
     */
    @Test fun cleanTitleYearSplitsTheYearOffTheName() {
        assertEquals("Dune" to "2021", Backend.cleanTitleYear("Dune (2021)", null))
        assertEquals("Matrix" to "1999", Backend.cleanTitleYear("Matrix 1999", null))
        // A trailing year that disagrees with the item's year is part of the title.
        assertEquals("Blade Runner 2049" to "2017", Backend.cleanTitleYear("Blade Runner 2049", "2017"))
    }

    @Test fun normalizeDnsAddsHttpOnlyWhenNoSchemeIsGiven() {
        assertEquals("http://host.tv:8080", Activation.normalizeDns("  host.tv:8080 "))
        assertEquals("https://host.tv", Activation.normalizeDns("https://host.tv"))
    }
}
