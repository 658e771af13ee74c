package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.ActivationConfig
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.EpgEntry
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
    @get:Rule(order = 0) val t = TestApp()
    private val managed = "tv-managed"
    private val dev get() = t.stubs.backend.device(managed)
    private val live101 get() = com.valnotor.iptvtv.data.LiveChannel("101", "TV Centro HD", null, "1", "${t.stubs.xtreamUrl}/live/demo/demo123/101", null, null)

    private fun ready(deviceId: String = managed): AppState =
        t.start(deviceId).also { app -> t.waitFor { app.phase == Phase.READY } }

    private fun activation(deviceId: String = "tv-new"): AppState = t.start(deviceId).also { app -> t.waitFor { app.phase == Phase.ACTIVATION } }

    // ---- boot

    @Test fun managedConfigBootsToReadyWithTheLibrary() {
        runBlocking {
            Backend.addFavorite(managed, Favorite(FavoriteKind.LIVE, "101", "TV Centro HD", null, null))
            Backend.saveContinue(managed, ContinueItem("movie", "1001", null, "Rota de Fuga", null, null, 600, 6120))
        }
        val app = ready()
        assertTrue(app.isManaged)
        assertEquals(listOf("101"), app.favorites.map { it.itemId })
        assertEquals(listOf("1001"), app.continueItems.map { it.itemId })
        assertEquals("1234", app.parentalPin)
    }

    @Test fun noAccountAsksForActivation() {
        val app = activation()
        assertFalse(app.hasSession)
    }

    @Test fun gamesRowAndFeaturedComeFromTheGamesAndNewCategories() {
        val app = ready()
        assertEquals("3", app.gamesCategoryId)
        assertTrue(app.games.isNotEmpty() && app.games.all { it.categoryId == "3" })
        assertTrue(app.gameMatches.any { it.teamA == "Flamengo" && it.channels.isNotEmpty() })
        assertEquals(ContentKind.VOD, app.featured.first().kind)
        assertTrue(app.featured.any { it.kind == ContentKind.SERIES })
        assertFalse(app.featuredIsFallback)
    }

    // ---- activation

    @Test fun activationByCodeSavesTheAccountAndBoots() {
        val app = activation()
        app.submitActivation("code", "1234", "", "demo", "demo123")
        t.waitFor { app.phase == Phase.READY }
        assertEquals("1234", app.activeServerCode)
        assertEquals(listOf("1234"), AppPrefs.loadAccounts(t.ctx).map { it.config.code })
        assertEquals("3", app.config?.server?.gamesCategoryId)
    }

    @Test fun activationByDnsSavesTheAccountAndBoots() {
        val app = activation()
        app.submitActivation("dns", "", t.stubs.xtreamUrl.removePrefix("http://"), "demo", "demo123")
        t.waitFor { app.phase == Phase.READY }
        assertEquals(listOf(t.stubs.xtreamUrl), AppPrefs.loadAccounts(t.ctx).map { it.config.dnsActive })
        assertEquals(t.stubs.xtreamUrl, t.stubs.backend.device("tv-new").selfConfig?.optString("serverUrl"))
    }

    @Test fun activationErrorsForABlankFieldAndAWrongPassword() {
        val app = activation()
        app.submitActivation("code", "1234", "", "demo", " ")
        assertEquals(ActivationUi.Error(app.strings.errFillFields), app.activationUi)
        app.submitActivation("code", "1234", "", "demo", "wrong")
        t.waitFor { app.activationUi != ActivationUi.Loading }
        assertEquals(ActivationUi.Error(app.strings.errWrongLogin), app.activationUi)
        assertTrue(AppPrefs.loadAccounts(t.ctx).isEmpty())
    }

    // ---- library, parental

    @Test fun favouritesContinueWatchedAndRecentReachTheBackend() {
        val app = ready()
        val fav = Favorite(FavoriteKind.LIVE, "102", "Notícias 24h", null, null)
        app.toggleFav(fav)
        t.waitFor { dev.favorites.any { it.optString("itemId") == "102" } }
        app.toggleFav(fav)
        t.waitFor { dev.favorites.none { it.optString("itemId") == "102" } }
        assertFalse(app.isFav(FavoriteKind.LIVE, "102"))
        app.saveContinue(ContinueItem("movie", "1002", null, "O Último Farol", null, null, 300, 5400))
        app.markWatched("series", "2001", "20011")
        app.addRecent(live101)
        t.waitFor { dev.continueWatching.isNotEmpty() && dev.watched.isNotEmpty() && dev.recent.isNotEmpty() }
        assertEquals("20011", dev.watched.single().optString("episodeId"))
        assertTrue(app.isWatched("series", "2001", "20011"))
        assertEquals("101", dev.recent.single().optString("itemId"))
    }

    @Test fun parentalCategoryAndPinChange() {
        val app = ready()
        app.toggleParental("1", "live", true)
        assertTrue(app.isParentalLive("1"))
        t.waitFor { "1" in dev.parentalLive }
        app.toggleParental("9", "live", false)  // the provider's adult category stays locked
        assertTrue(app.isParentalLive("9"))
        app.changeParentalPin("4321")
        assertEquals("4321", app.parentalPin)
        t.waitFor { dev.pin == "4321" }
    }

    // ---- profiles

    @Test fun existingProfilesAskForAPickAtBoot() {
        val kids = runBlocking { Backend.createProfile(managed, "Kids", null, true)!! }
        val app = t.start(managed)
        t.waitFor { app.phase == Phase.PROFILE_PICK }
        app.pickProfile(kids.id)
        t.waitFor { app.phase == Phase.READY }
        assertTrue(app.kidsMode)
        assertEquals(kids.id, dev.activeProfile)
    }

    @Test fun createAndDeleteAProfile() {
        val app = ready()
        var created = false
        app.createProfile("Ana", null, false) { created = it }
        t.waitFor { created }
        val id = app.profiles.single { it.name == "Ana" }.id
        var deleted = false
        app.deleteProfile(id) { deleted = it }
        t.waitFor { deleted }
        assertTrue(app.profiles.isEmpty() && dev.profiles.isEmpty())
    }

    // ---- reminders, voice, player keys

    @Test fun dueReminderIsShownAndWatchingQueuesItsChannel() {
        val app = ready()
        app.scheduleReminder(live101, EpgEntry("Bom Dia Cidade", null, System.currentTimeMillis(), System.currentTimeMillis() + 60_000))
        t.waitFor { app.dueReminder != null }
        app.watchDueReminder()
        assertEquals("101", app.pendingPlayChannel?.id)
        t.waitFor { dev.reminders.isEmpty() }
    }

    @Test fun voiceIntentBecomesAPendingDeepLink() {
        val app = ready()
        t.stubs.backend.pushVoiceIntent(managed, "live", "101", "Abrindo TV Centro")
        t.waitFor { app.pendingDeepLink != null }
        assertEquals(Triple("live", "101", "Abrindo TV Centro"), app.pendingDeepLink!!.let { Triple(it.kind, it.channelId, it.say) })
    }

    @Test fun playerKeysReachTheRegisteredInjector() {
        // A device of its own: a long-poll left by an earlier test's app would take the keys.
        val app = activation("tv-keys")
        val keys = mutableListOf<String>()
        app.registerKeyInjector { keys += it }
        t.stubs.backend.pushPlayerKeys("tv-keys", "UP", "OK")
        t.waitFor { keys.size == 2 }
        assertEquals(listOf("UP", "OK"), keys)
    }

    // ---- lists

    @Test fun localListsActivateRemoveAndLogout() {
        val x = t.stubs.xtreamUrl
        val first = AppPrefs.addAccount(t.ctx, ActivationConfig("dns", null, listOf(x), x, "demo", "demo123"))!!
        val other = x.replace("127.0.0.1", "localhost")
        val second = AppPrefs.addAccount(t.ctx, ActivationConfig("dns", null, listOf(other), other, "demo", "demo123"))!!
        val app = ready("tv-local")
        assertEquals(listOf(false, true), app.listEntries.map { it.active })
        app.activateEntry(first.id)
        t.waitFor { app.phase == Phase.READY && app.activeAccountId == first.id && app.config?.serverUrl == x }
        app.removeEntry(first.id)
        t.waitFor { app.phase == Phase.READY && app.config?.serverUrl == other }
        assertEquals(listOf(second.id), app.accounts.map { it.id })
        app.logout()
        assertEquals(Phase.ACTIVATION, app.phase)
        assertTrue(AppPrefs.loadAccounts(t.ctx).isEmpty())
    }
}
