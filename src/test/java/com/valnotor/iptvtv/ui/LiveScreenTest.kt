/*
 * Drives LiveScreen on a touch configuration: it picks a category, plays a channel, checks its
 * programme guide and schedules a reminder from it. playTvCentro runs the shared steps and returns
 * the app. The guide check reads the expected titles straight from the catalog data file. The
 * reminder check reads from the stub backend's device record.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valnotor.iptvtv.TestApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LiveScreen as AppRoot shows it, on a managed device booted against the stand-ins (touch screen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class LiveScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A getter, so each poll sees the backend's current reminders.
     */
    private val dev get() = t.stubs.backend.device("tv-managed")

    /**
     * Exact-text matching, unlike the catalog test's substring wait.
     */
    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the "Abertos" category and plays its first channel, whose guide then shows. */
    private fun playTvCentro(): AppState {
        val app = t.start("tv-managed").also { a -> t.waitFor { a.phase == Phase.READY } }
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) { LiveScreen(app, onPlay = {}, onBack = {}) }
        }
        waitText("Abertos")
        compose.onNodeWithText("Abertos").performClick()
        waitText("TV Centro HD")
        // A second channel of the same category has to be listed before one is played.
        compose.onNodeWithText("Notícias 24h").assertExists()
        compose.onNodeWithText("TV Centro HD").performClick()
        return app
    }

    @Test fun listsTheChannelsOfACategoryWithTheGuide() {
        playTvCentro()
        // TV Centro's shows in stubs/data, which the guide's eight slots all take in turn.
        val shows = JSONObject(File("stubs/data/catalog.json").readText()).getJSONObject("epg").getJSONObject("tvcentro.br").getJSONArray("shows")
        (0 until shows.length()).forEach { waitText(shows.getJSONArray(it).getString(0)) }
    }

    @Test fun aReminderScheduledFromTheGuideReachesTheBackend() {
        val app = playTvCentro()
        // The first programme that starts later than now. first() throws if the channel has none
        // left today.
        val next = runBlocking { app.repo!!.shortEpg("101") }.first { it.start > System.currentTimeMillis() }
        waitText(next.title)
        // Index 0, because the title can appear in more than one node, such as the guide and the
        // now-playing area.
        compose.onAllNodesWithText(next.title)[0].performScrollTo().performClick()
        compose.onNodeWithText(app.strings.schedule).performClick()
        // Scheduling is asynchronous, so the test waits for the backend to hold the reminder.
        t.waitFor { dev.reminders.isNotEmpty() }
        assertEquals(next.title, dev.reminders.single().optString("programTitle"))
    }
}
