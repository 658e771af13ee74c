/*
 * Types a query on SearchScreen's on-screen keypad, which appears on a no-touch configuration. It
 * checks that the matching movie's id is passed to onOpen and that a non-matching title is absent.
 * The screen is composed only after the managed device reaches READY.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.ContentKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SearchScreen on a TV (no touch screen, so the on-screen keypad), as AppRoot shows it for movies. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-notouch")
class SearchScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun findsATitleTypedOnTheKeypad() {
        val app = t.start("tv-managed").also { a -> t.waitFor { a.phase == Phase.READY } }
        var opened: String? = null
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                SearchScreen(app, ContentKind.VOD, onOpen = { opened = it }, onBack = {})
            }
        }
        // Waits for the keypad's "F" key, which shows the keypad has been composed.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("F").fetchSemanticsNodes().isNotEmpty() }
        "FAROL".forEach { compose.onNodeWithText(it.toString()).performClick() }
        // The query is shown in lower case even though upper-case keys were pressed.
        compose.onNodeWithText("farol").assertExists()
        compose.onNodeWithText("O Último Farol").performClick()
        assertEquals("1002", opened)
        // A title not matching the query is not in the results.
        compose.onNodeWithText("Rota de Fuga (2023)").assertDoesNotExist()
    }
}
