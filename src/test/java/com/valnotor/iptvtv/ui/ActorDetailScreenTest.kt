/*
 * Starts AppState for the managed device, waits for READY, then composes ActorDetailScreen for
 * person "7001". Its open callbacks record which kind and id would be opened. The test waits for
 * the filmography to load, then checks the name, the count of credits found in the list, and
 * initial focus on a card with the in-list badge. Finally, it confirms that clicking a series card
 * calls onOpenSeries with its id.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnotor.iptvtv.TestApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ActorDetailScreen as AppRoot opens it for a cast member, on the backend stand-in's people. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-notouch")
class ActorDetailScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun showsThePersonAndTheirCreditsInTheList() {
        // Waits for READY before composing, since the screen is handed the started AppState.
        val app = t.start("tv-managed").also { a -> t.waitFor { a.phase == Phase.READY } }
        // Holds the last open request, prefixed with its kind, so a movie callback cannot pass for
        // a series one.
        var opened: String? = null
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                ActorDetailScreen(app, "7001", "Marina Castro", onOpenMovie = { opened = "movie $it" },
                    onOpenSeries = { opened = "series $it" }, onBack = {})
            }
        }
        // The filmography header appears only after the person's data has loaded, hence the longer
        // wait.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(app.strings.filmography).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Marina Castro").assertExists()
        // Three of this person's credits are found in the current list.
        compose.onNodeWithText(app.strings.availableInList(3)).assertExists()
        // The remote starts on the first card available in the list.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused() and hasText(app.strings.inListBadge)).fetchSemanticsNodes().isNotEmpty() }
        // [0] is used because the title can appear on more than one node. Clicking it must call
        // onOpenSeries with 2001.
        compose.onAllNodesWithText("Distrito Norte")[0].performClick()
        assertEquals("series 2001", opened)
    }
}
