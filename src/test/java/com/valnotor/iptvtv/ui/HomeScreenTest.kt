/*
 * Renders HomeScreen and records navigation in pushed, with callbacks that turn content and
 * game-channel clicks into Screen values. Tests seed continue items on the backend, start the
 * managed device, wait for READY, and only then compose. This order matters because home() reads
 * t.app. Clicks go through click(), which scrolls both the vertical column and the horizontal row
 * before clicking.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HomeScreen on the stand-ins, with callbacks that do what AppRoot does with them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class HomeScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val managed = "tv-managed"
    /**
     * Every Screen the callbacks would navigate to, in click order.
     */
    private val pushed = mutableListOf<Screen>()

    private fun home() {
        // Reads the app TestApp has started, so start() must run before home().
        val app = t.app
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                HomeScreen(
                    app = app,
                    onNavigate = { pushed += it },
                    onOpenContent = { c ->
                        val url = c.streamUrl
                        pushed += if (url != null) Screen.Player(PlayRequest(c.name.orEmpty(), url, c.kind, c.itemId,
                            c.episodeId, c.image, c.positionSecs))
                        else if (c.kind == "series") Screen.SeriesDetail(c.itemId) else Screen.MovieDetail(c.itemId)
                    },
                    onOpenGameChannel = { ch -> app.requestGamePlay(ch); pushed += Screen.Live },
                )
            }
        }
    }

    private fun ready(): AppState = t.start(managed).also { app -> t.waitFor { app.phase == Phase.READY } }

    /** Scrolls Home's column to the row holding [text], then the row to it, and clicks it. */
    private fun click(text: String) {
        // onFirst, since a substring can match more than one node.
        val node = compose.onAllNodesWithText(text, substring = true).onFirst()
        // The parent, which is the row, is scrolled into the column first; then the node is
        // scrolled within the row.
        node.onParent().performScrollTo()
        node.performScrollTo().performClick()
    }

    /**
     * Has a stream URL, so a click should play it.
     */
    private val movie = ContinueItem("movie", "1002", null, "O Último Farol", null, "http://x/movie/1002.mp4", 300, 5400)
    /**
     * Has no stream URL, so a click should open the series detail.
     */
    private val episode = ContinueItem("series", "2001", "20011", "Distrito Norte", null, null, 60, 2700)

    @Test fun showsTheFeaturedTitlesAndContinueItemsFromTheBackend() {
        runBlocking { Backend.saveContinue(managed, movie) }
        ready()
        home()
        // The new-movies and new-series categories of stubs/data (10 and 20), brackets cut off.
        listOf("Rota de Fuga 2023", "A Casa da Colina 2024").forEach {
            // Featured titles load after READY, so each one is polled for.
            t.waitFor { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onNodeWithText("O Último Farol").assertExists()
    }

    @Test fun aContinueItemWithAStreamPlaysAndOneWithoutOpensItsDetail() {
        runBlocking { Backend.saveContinue(managed, movie); Backend.saveContinue(managed, episode) }
        ready()
        home()
        click("O Último Farol")
        click("Distrito Norte")
        // The PlayRequest carries the continue item's 300 seconds as the start position, with no
        // episode id and no image.
        assertEquals(listOf(
            Screen.Player(PlayRequest("O Último Farol", movie.streamUrl!!, "movie", "1002", null, null, 300)),
            Screen.SeriesDetail("2001"),
        ), pushed)
    }

    @Test fun theDockOpensEachSection() {
        val app = ready()
        home()
        val s = app.strings
        // Each dock label is clicked in turn, so pushed must list the six screens in the same
        // order.
        listOf(s.dockLive, s.dockMovies, s.dockSeries, s.catSearch, s.dockNews, s.dockSettings)
            .forEach(::click)
        assertEquals(listOf(Screen.Live, Screen.Catalog(ContentKind.VOD), Screen.Catalog(ContentKind.SERIES),
            Screen.Search(ContentKind.VOD), Screen.News, Screen.Settings), pushed)
        // Switching profile pushes no screen; it moves AppState back to the profile-pick phase.
        click(s.switchProfile)
        t.waitFor { app.phase == Phase.PROFILE_PICK }
    }

    @Test fun aGamesChannelOpensLiveWithItPlaying() {
        val app = ready()
        home()
        // A match with exactly one channel, so the queued channel can be compared with single().
        val game = app.gameMatches.first { it.channels.size == 1 }
        click(game.teamA)
        assertEquals(listOf<Screen>(Screen.Live), pushed)
        assertEquals(game.channels.single(), app.pendingGameChannel)
    }

    @Test fun aKidsProfileShowsTheKidsRail() {
        val app = t.startKids(managed)
        // Waits for the kids rail items too, since they can arrive after READY.
        t.waitFor { app.phase == Phase.READY && app.kidsRailItems.isNotEmpty() }
        home()
        compose.onNodeWithText(app.strings.secForKids).performScrollTo().assertExists()
        compose.onNodeWithText(app.kidsRailItems.first().title).performScrollTo().assertExists()
    }
}
