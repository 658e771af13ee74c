/*
 * Shows NewsScreen on a TV configuration and checks topic filtering, opening an item and saving
 * interests. open waits for READY and then for newsProfile to load, so the topics exist before any
 * click. The saved interests are read back from the stub backend's JSON.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnotor.iptvtv.TestApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** NewsScreen on the stand-ins: a topic's items, and the news profile saved to the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class NewsScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private fun open(): AppState {
        val app = t.start("tv-managed")
        t.waitFor { app.phase == Phase.READY }
        compose.setContent { CompositionLocalProvider(LocalStrings provides app.strings) { NewsScreen(app) {} } }
        // The news profile loads after the boot, so it is awaited separately.
        t.waitFor { app.newsProfile != null }
        return app
    }

    /**
     * Exact-text match, used inside the waits.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun aTopicShowsItsItems() {
        val app = open()
        compose.onNodeWithText("Esportes").performClick()
        // Waits until the sports item is shown and an item from another topic is gone, so the
        // filter has applied.
        t.waitFor { shown("Santos anuncia reforço para o ataque") && !shown("Frente fria chega ao Sudeste no fim de semana") }
        compose.onNodeWithText("Santos anuncia reforço para o ataque").performClick()
        // Opening an item shows a view with a close button.
        compose.onNodeWithText(app.strings.close).assertExists()
    }

    @Test fun savedInterestsReachTheBackend() {
        val app = open()
        compose.onNodeWithText(app.strings.newsCustomize).performClick()
        // onLast picks the copy in the customize dialog, which composes after the topic tabs with
        // the same label.
        compose.onAllNodesWithText("Tecnologia").onLast().performClick()
        compose.onNodeWithText(app.strings.saveCheck).performClick()
        t.waitFor { t.stubs.backend.device("tv-managed").newsProfile != null }
        val saved = t.stubs.backend.device("tv-managed").newsProfile!!.getJSONArray("interests")
        // "geral" was already in the profile, and the chosen topic is added after it.
        assertEquals(listOf("geral", "tecnologia"), (0 until saved.length()).map { saved.getString(it) })
    }
}
