/*
 * Opens SeriesDetailScreen for series 2001 and checks the watched marks, season switching and
 * playing an episode with its season as the playlist. It also checks resuming an episode from its
 * continue position. Watched and continue entries are written to the backend before the boot, so
 * the screen loads them. Each PlayRequest sent to onPlay is recorded in played.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContinueItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SeriesDetailScreen on the stand-ins: seasons and episodes of series 2001, watched marks, playing with the season as playlist. */
// A TV's width, tall enough for the whole episode list to be composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp-notouch")
class SeriesDetailScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val managed = "tv-managed"
    /**
     * PlayRequests sent to onPlay; each test expects exactly one.
     */
    private val played = mutableListOf<PlayRequest>()

    private fun open(): AppState {
        val app = t.start(managed).also { a -> t.waitFor { a.phase == Phase.READY } }
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                SeriesDetailScreen(app, "2001", onPlay = { played += it }, onOpenSeries = {}, onPerson = {},
                    onCatalog = {}, onHome = {}, onBackFocus = {})
            }
        }
        return app
    }

    private fun waitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsSeasonsAndEpisodesAndPlaysOneWithItsSeasonAsThePlaylist() {
        // Marks the first episode of season 1 as watched before the boot.
        runBlocking { Backend.addWatched(managed, "series", "2001", "20011") }
        val app = open()
        waitText("O Arquivo")
        // The tag and title must share a node, so the mark belongs to that episode.
        compose.onNode(hasText("O Arquivo") and hasText(app.strings.watchedTag)).assertExists()
        compose.onNode(hasText("A Testemunha") and hasText(app.strings.watchedTag).not()).assertExists()
        // Switches to the season 2 tab, labelled with the localised word for season.
        compose.onNodeWithText("${app.strings.season} 2").performClick()
        waitText("Ponto Final")
        compose.onNodeWithText("Ponto Final").performClick()
        val r = played.single()
        // The playlist holds season 2's two episodes, and the clicked one is at index 1.
        assertEquals(listOf("20021", "20022"), r.playlist!!.map { it.episodeId })
        assertEquals(1, r.playlistIndex)
        // Episode URLs use a series path and the episode's own id and extension.
        assertEquals("${t.stubs.xtreamUrl}/series/demo/demo123/20022.mkv", r.url)
        assertEquals(Triple("series", "2001", "20022"), Triple(r.kind, r.itemId, r.episodeId))
    }

    @Test fun anEpisodeInProgressAsksAndResumesWhereItStopped() {
        // The second episode of season 1 stopped at 300 seconds.
        runBlocking { Backend.saveContinue(managed, ContinueItem("series", "2001", "20012", "A Testemunha", null, null, 300, 2640)) }
        val app = open()
        waitText("A Testemunha")
        compose.onNodeWithText("A Testemunha").performClick()
        // Because of the continue entry, clicking the episode asks whether to resume.
        waitText(app.strings.resumeFromWhere)
        compose.onNodeWithText(app.strings.resumeFromWhere).performClick()
        val r = played.single()
        assertEquals(300L to "20012", r.resumeSecs to r.episodeId)
        // Index 1, because this is the second episode of season 1.
        assertEquals(1, r.playlistIndex)
    }
}
