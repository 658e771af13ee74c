/*
 * Checks AppState's boot, library, parental, profile and list handling against the backend and
 * catalog that TestApp's stubs serve. Each test starts a device, polls with t.waitFor until the
 * phase settles, then calls AppState as a screen would. It checks both AppState's own fields and
 * the stub backend's record for the device, reached through dev. Data written with Backend in
 * runBlocking before ready() is what the boot then loads, so seeding has to come first.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppState's jobs, through its public members as the screens call them, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    /**
     * TestApp is rule order 0, so its stubs and app exist before the test body runs.
     */
    @get:Rule(order = 0) val t = TestApp()
    private val managed = "tv-managed"
    /**
     * A getter, so each read fetches the device record again and sees writes made since the last
     * read.
     */
    private val dev get() = t.stubs.backend.device(managed)
    /**
     * Also a getter, because the stream URL is built from the stub server's address, which TestApp
     * provides.
     */
    private val live101 get() = com.valnotor.iptvtv.data.LiveChannel("101", "TV Centro HD", null, "1", "${t.stubs.xtreamUrl}/live/demo/demo123/101", null, null)

    /**
     * Blocks until READY, so the test reads a fully loaded library and not a half-booted one.
     */
    private fun ready(deviceId: String = managed): AppState =
        t.start(deviceId).also { app -> t.waitFor { app.phase == Phase.READY } }

    // ---- boot

    @Test fun managedConfigBootsToReadyWithTheLibrary() {
        runBlocking {
            // Written to the backend before the boot, so the assertions below can only pass if the
            // boot loads them.
            Backend.addFavorite(managed, Favorite(FavoriteKind.LIVE, "101", "TV Centro HD", null, null))
            Backend.saveContinue(managed, ContinueItem("movie", "1001", null, "Rota de Fuga", null, null, 600, 6120))
        }
        val app = ready()
        assertTrue(app.isManaged)
        assertEquals(listOf("101"), app.favorites.map { it.itemId })
        assertEquals(listOf("1001"), app.continueItems.map { it.itemId })
        // The parental PIN comes from the managed device's configuration, not from anything the
        // test sets.
        assertEquals("1234", app.parentalPin)
    }

    @Test fun gamesRowAndFeaturedComeFromTheGamesAndNewCategories() {
        val app = ready()
        assertEquals("3", app.gamesCategoryId)
        // Every game must come from category "3", the one found as the games category.
        assertTrue(app.games.isNotEmpty() && app.games.all { it.categoryId == "3" })
        assertTrue(app.gameMatches.any { it.teamA == "Flamengo" && it.channels.isNotEmpty() })
        assertEquals(ContentKind.VOD, app.featured.first().kind)
        assertTrue(app.featured.any { it.kind == ContentKind.SERIES })
        assertFalse(app.featuredIsFallback)
    }

    // ---- library, parental

    @Test fun continueWatchedAndRecentReachTheBackend() {
        val app = ready()
        app.saveContinue(ContinueItem("movie", "1002", null, "O Último Farol", null, null, 300, 5400))
        app.markWatched("series", "2001", "20011")
        app.addRecent(live101)
        // The three writes reach the backend asynchronously, so the test polls until all three
        // lists have an entry.
        t.waitFor { dev.continueWatching.isNotEmpty() && dev.watched.isNotEmpty() && dev.recent.isNotEmpty() }
        assertEquals("20011", dev.watched.single().optString("episodeId"))
        assertTrue(app.isWatched("series", "2001", "20011"))
        assertEquals("101", dev.recent.single().optString("itemId"))
    }

    @Test fun theProvidersAdultCategoryIsNotTheClientsToChange() {
        val app = ready()
        // Asks to change parental state on category "9": it stays parental but is not added to the
        // client's own adult set.
        app.toggleParental("9", "live", true)
        assertTrue(app.isParentalLive("9"))
        assertFalse("9" in app.clientAdultLive)
    }

    // ---- profiles, lists

    @Test fun deletingAProfileRemovesItHereAndOnTheBackend() {
        val app = ready()
        // Created straight on the backend after the boot, then deleted through AppState by its id.
        val ana = runBlocking { Backend.createProfile(managed, "Ana", null, false)!! }
        var deleted = false
        app.deleteProfile(ana.id) { deleted = it }
        t.waitFor { deleted }
        // Passes only when AppState's list and the backend's list are both empty.
        assertTrue(app.profiles.isEmpty() && dev.profiles.isEmpty())
    }

    @Test fun removingTheActiveListLoadsTheOtherOne() {
        // twoLists yields two account ids; the "tv-local" device boots with the second one active.
        val (first, second) = t.twoLists()
        val app = ready("tv-local")
        assertEquals(second, app.activeAccountId)
        app.removeEntry(second)
        // Removing the active entry triggers a reload, which counts as finished once the config
        // points at the stub server again.
        t.waitFor { app.phase == Phase.READY && app.config?.serverUrl == t.stubs.xtreamUrl }
        assertEquals(listOf(first), app.accounts.map { it.id })
    }
}
