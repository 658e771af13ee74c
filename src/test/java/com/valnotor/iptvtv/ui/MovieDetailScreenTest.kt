/*
 * Opens MovieDetailScreen for one movie id and checks its text, cast, related titles, play and
 * resume, and the favourite toggle. open boots the managed device to READY and composes the
 * screen. The callbacks only append to played, opened and persons, so the assertions read what the
 * screen asked to do.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.TmdbPerson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MovieDetailScreen on the stand-ins: Xtream vod info, the TMDB page, play / resume, favourite. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-notouch")
class MovieDetailScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val managed = "tv-managed"
    /**
     * PlayRequests in the order the screen emitted them.
     */
    private val played = mutableListOf<PlayRequest>()
    /**
     * Ids of related movies the screen asked to open.
     */
    private val opened = mutableListOf<String>()
    /**
     * Cast members clicked.
     */
    private val persons = mutableListOf<TmdbPerson>()

    private fun open(movieId: String): AppState {
        val app = t.start(managed).also { a -> t.waitFor { a.phase == Phase.READY } }
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                MovieDetailScreen(app, movieId, onPlay = { played += it }, onOpenMovie = { opened += it },
                    onPerson = { persons += it }, onCatalog = {}, onHome = {}, onBackFocus = {})
            }
        }
        return app
    }

    /**
     * 20 seconds, longer than the other screens' waits, since detail data arrives from more than
     * one source.
     */
    private fun waitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsTitlePlotAndTmdbCastAndOpensAPersonAndARelatedTitleOfTheList() {
        val app = open("1002")
        waitText("Elias")   // the character, from the TMDB page
        // The text title is used as a signal that the enrichment has finished and related titles
        // are matched.
        waitText("O Último Farol")   // the text title shows once TMDB has settled (related titles matched)
        compose.onNodeWithText("Um faroleiro guarda a última luz da costa.").assertExists()
        compose.onNodeWithText("Téo Almeida").performClick()
        // Clicking the actor's name passes that person, with id "7002", to onPerson.
        assertEquals("7002", persons.single().id)
        compose.onNodeWithText(app.strings.relatedBtn).performClick()
        waitText("Céu de Chumbo")
        compose.onNodeWithText("Céu de Chumbo").performClick()
        // Only related titles found in the provider's list are offered, and a click yields the
        // list's own id.
        assertEquals(listOf("1003"), opened)   // TMDB's related title, matched to the list
    }

    @Test fun playResumesFromTheContinuePositionOrStartsOver() {
        // A continue entry at 600 seconds for this movie, seeded before the boot so the screen
        // offers to resume.
        runBlocking { Backend.saveContinue(managed, ContinueItem("vod", "1001", null, "Rota de Fuga", null, null, 600, 6120)) }
        val app = open("1001")
        waitText(app.strings.resumeBig)
        compose.onNodeWithText(app.strings.resumeBig).performClick()
        compose.onNodeWithText(app.strings.watchFromStart).performClick()
        // Resume starts at the saved 600 seconds; the watch-from-start button starts at 0.
        assertEquals(listOf(600L, 0L), played.map { it.resumeSecs })
        // The stream URL follows the shape base/movie/user/password/id.ext, with the stub server
        // as the base.
        assertEquals("${t.stubs.xtreamUrl}/movie/demo/demo123/1001.mp4", played[0].url)
        assertEquals("vod" to "1001", played[0].kind to played[0].itemId)
    }

    @Test fun favouriteReachesTheBackendAndASecondPressRemovesIt() {
        val app = open("1001")
        val favs = t.stubs.backend.device(managed).favorites
        waitText(app.strings.fav)
        compose.onNodeWithText(app.strings.fav).performClick()
        // A lambda that re-reads the backend list on each call, reused for both the add wait and
        // the remove wait.
        val isFav = { favs.any { it.optString("kind") == "vod" && it.optString("itemId") == "1001" } }
        t.waitFor(done = isFav)
        // The button label switches to the favourited state only after the backend has the entry.
        waitText(app.strings.faved)
        compose.onNodeWithText(app.strings.faved).performClick()
        t.waitFor { !isFav() }
        waitText(app.strings.fav)
    }
}
