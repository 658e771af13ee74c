/*
 * Shows CatalogScreen for movies and checks category switching, opening an item, the kids strip
 * and the PIN-locked adult category. Each test boots a device, composes the screen with that app's
 * strings, and waits for text to appear, because loading is asynchronous. The ids passed to onOpen
 * are stored in opened for the assertions.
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
import com.valnotor.iptvtv.data.ContentKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CatalogScreen as AppRoot shows it for movies, on a managed device booted against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-notouch")
class CatalogScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    /**
     * Order 1, so the compose rule wraps the test after TestApp has set up the stubs.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private var opened: String? = null

    /** [kidsDevice]: a managed device started with a kids profile (TestApp.startKids). */
    private fun show(kidsDevice: String? = null): AppState {
        // Only the non-kids path waits for READY here; the kids path depends on the test's later
        // waitText.
        val app = kidsDevice?.let(t::startKids) ?: t.start("tv-managed").also { a -> t.waitFor { a.phase == Phase.READY } }
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                CatalogScreen(app, ContentKind.VOD, onOpen = { opened = it }, onSearch = {}, onBack = {})
            }
        }
        return app
    }

    /**
     * Substring matching, so a title is found even when extra text shares its node.
     */
    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsTheCategoriesAndOpensAnItemOfTheChosenOne() {
        show()
        waitText("Rota de Fuga (2023)")  // the first category, Lançamentos
        compose.onNodeWithText("Ação").assertExists()
        compose.onNodeWithText("Ação").performClick()
        waitText("O Último Farol")
        // Choosing another category replaces the list instead of adding to it, so the first
        // category's title disappears.
        compose.onNodeWithText("Rota de Fuga (2023)").assertDoesNotExist()
        compose.onNodeWithText("O Último Farol").performClick()
        assertEquals("1002", opened)
    }

    @Test fun aKidsProfileWhoseCategoriesTheListLacksGetsTheStripWithItsContinueSection() {
        // Because the kids category is missing from the list, only the strip with the in-progress
        // section appears, and the movie categories stay hidden.
        val app = show(kidsDevice = "tv-kids")  // its server's kids movie category, 30, is not in the list
        waitText(app.strings.nothingInProgress)
        compose.onNodeWithText(app.strings.catFavorites, substring = true).assertExists()
        compose.onNodeWithText("Ação").assertDoesNotExist()
    }

    @Test fun theAdultCategoryOpensOnlyWithTheRightPin() {
        val app = show()
        waitText("Adultos")
        // The locked category carries a lock prefix and may be off-screen, hence the scroll.
        compose.onNodeWithText("🔒 Adultos").performScrollTo().performClick()
        // A wrong PIN keeps the category's items hidden.
        listOf("9", "9", "9", "9").forEach { compose.onNodeWithText(it).performClick() }
        waitText(app.strings.wrongPin)
        compose.onNodeWithText("Noite Proibida").assertDoesNotExist()
        "1234".forEach { compose.onNodeWithText(it.toString()).performClick() }
        waitText("Noite Proibida")
        // After the right PIN, exactly one category id is recorded as unlocked.
        assertEquals(setOf("19"), app.unlockedCats)
    }
}
