/*
 * Runs MainActivity under Robolectric on a landscape 960×540 screen, exactly as a launch intent
 * starts it, and checks both the Compose screen and the AppState the activity holds. Each test
 * builds its own activity with an intent carrying a device id and, optionally, a deep-link kind
 * and id. The `until` helper advances the Compose clock and the main looper together, so
 * assertions poll instead of sleeping. Every launched controller is recorded, and `close` tears
 * them all down after each test. The tests cover the legal notice, home versus activation, deep
 * links, the exit dialog, voice intents and key events relayed by the backend.
 */
package com.valnotor.iptvtv

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContinueItem
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.ui.AppState
import com.valnotor.iptvtv.ui.Lang
import com.valnotor.iptvtv.ui.Phase
import com.valnotor.iptvtv.ui.Strings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The app as the launcher starts it: MainActivity on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule. Its `before` starts the stubs ahead of the compose rule,
     * and its `after` runs last, once the compose rule has finished.
     */
    @get:Rule(order = 0) val t = TestApp()
    /**
     * The empty compose rule launches no activity and sets no content. It finds the Compose
     * hierarchy of the MainActivity instances that the tests build with Robolectric.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * The texts the tests wait for and click are taken from the Portuguese Strings.
     */
    private val s = Strings(Lang.PT)
    /**
     * Device id that the tests expect to open straight to home (READY). By contrast, "tv-new" is
     * expected to land on activation.
     */
    private val managed = "tv-managed"

    /**
     * The deviceId extra is always set. The open and channelId extras are added only when
     * non-null, so `intent(managed, "channel", "101")` carries valnotor.open=channel and
     * valnotor.channelId=101, while `intent(managed)` carries no deep link.
     */
    private fun intent(device: String, open: String? = null, id: String? = null) =
        Intent(t.ctx, MainActivity::class.java).putExtra("deviceId", device)
            .apply { open?.let { putExtra("valnotor.open", it) }; id?.let { putExtra("valnotor.channelId", it) } }

    /**
     * Controllers launched during the current test, each torn down in `close`.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * With legalAccepted false, the pref is left as it is, so the legal notice shows. `setup()`
     * takes the activity through create to resume and visible before returning.
     */
    private fun launch(device: String, legalAccepted: Boolean = true): ActivityController<MainActivity> {
        if (legalAccepted) AppPrefs.setLegalAccepted(t.ctx)
        return Robolectric.buildActivity(MainActivity::class.java, intent(device)).setup().also { launched += it }
    }

    /**
     * Each teardown runs inside runCatching, so one controller that throws does not stop the rest.
     * Touch mode is then reset so the next test does not inherit the mode this one left.
     */
    @After fun close() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    /**
     * Reads the AppState from this activity's ViewModelStore. ViewModelProvider creates one there
     * if none exists yet.
     */
    private val ActivityController<MainActivity>.app get() = ViewModelProvider(get())[AppState::class.java]

    /**
     * True when one or more nodes match. Unlike onNodeWithText, this neither fails on zero matches
     * nor on duplicates.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Runs the app's clock and Compose's until [done] holds. */
    private fun until(done: () -> Boolean) = t.waitFor { compose.mainClock.advanceTimeBy(50); compose.waitForIdle(); done() }

    private fun waitFor(text: String) = until { shows(text) }

    /**
     * While the notice is up, the phase stays LOADING and no heartbeat has reached the backend.
     * Agreeing stores the pref, shows home, moves the phase to READY, and a heartbeat then
     * arrives.
     */
    @Test fun legalNoticeComesFirstThenTheAppStarts() {
        val c = launch(managed, legalAccepted = false)
        waitFor(s.legalAgree)
        assertEquals(Phase.LOADING, c.app.phase)
        // The backend files a heartbeat under the identity's androidId, else its mac.
        val reports = DeviceIdentity.get(t.ctx).let { t.stubs.backend.device(it.androidId ?: it.mac ?: "unknown").heartbeats }
        assertTrue(reports.isEmpty())
        compose.onNodeWithText(s.legalAgree).performClick()
        waitFor(s.welcomeShort)
        assertTrue(AppPrefs.legalAccepted(t.ctx))
        assertEquals(Phase.READY, c.app.phase)
        until { reports.isNotEmpty() }
    }

    /**
     * Choosing exit on the notice finishes the activity and leaves the legal pref unset.
     */
    @Test fun declinedLegalNoticeClosesTheApp() {
        val c = launch(managed, legalAccepted = false)
        compose.onNodeWithText(s.exit).performClick()
        assertTrue(c.get().isFinishing)
        assertTrue(!AppPrefs.legalAccepted(t.ctx))
    }

    /**
     * Two activities in one test. The managed device shows home, while "tv-new" shows the prompt
     * to enter a list and is in ACTIVATION.
     */
    @Test fun aManagedDeviceOpensHomeAndANewOneTheActivation() {
        launch(managed)
        waitFor(s.welcomeShort)
        val fresh = launch("tv-new")
        waitFor(s.enterYourList)
        assertEquals(Phase.ACTIVATION, fresh.app.phase)
    }

    /**
     * A continue item and a favourite are seeded before launch, so the "continue" and "favorites"
     * links have something to show.
     */
    @Test fun deepLinksLandOnTheirScreens() {
        runBlocking {
            Backend.saveContinue(managed, ContinueItem("series", "2001", "20011", "Linha Norte", null, null, 300, 2700))
            Backend.addFavorite(managed, Favorite(FavoriteKind.VOD, "1004", "Pequenos Heróis (2022)", null, null))
        }
        val c = launch(managed)
        waitFor(s.welcomeShort)
        // Delivers each link through newIntent to the running activity rather than starting a new
        // one.
        fun open(kind: String, id: String? = null) = c.newIntent(intent(managed, kind, id))
        open("channel", "101")
        // The channel link counts as handled once AppState records channel 101 and home is no
        // longer on screen.
        until { c.app.lastLiveChannelId == "101" && !shows(s.welcomeShort) }
        // Each entry pairs a link kind and its optional id with the text that proves the target
        // screen is showing.
        for ((link, marker) in listOf(
            // A category link names its category; its marker is a title that only that category holds.
            ("movies" to null) to s.movies, ("catLive" to "Infantil") to "Cartoon Kids", ("catMovies" to "Ação") to "O Último Farol",
            ("game" to "301") to "20:30 Flamengo x Palmeiras - Brasileirão", ("favorites" to null) to "Pequenos Heróis (2022)",
            ("live" to null) to s.selectChannel, ("series" to null) to s.series, ("news" to null) to s.newsForYou,
            ("catSeries" to "Drama") to "Distrito Norte", ("search" to "farol") to "O Último Farol", ("settings" to null) to s.settingsTitle,
            ("searchMovies" to "farol") to s.searchMovies, ("seriesDetail" to "2001") to s.seasonsHeader,
            ("searchSeries" to "norte") to s.searchSeries, ("movie" to "1002") to "Um faroleiro guarda a última luz da costa.",
            ("continue" to null) to s.seasonsHeader, ("home" to null) to s.welcomeShort,
        )) {
            open(link.first, link.second)
            // A link passes once AppState has cleared pendingDeepLink and its marker is visible;
            // for example, ("catLive" to "Infantil") must show "Cartoon Kids". On timeout, the
            // link is named in the AssertionError.
            runCatching { until { c.app.pendingDeepLink == null && shows(marker) } }.onFailure { throw AssertionError("$link", it) }
        }
        // The third argument is true, and the next line waits for a profile flagged isKids to
        // appear.
        c.app.createProfile("Kids", null, true)
        until { c.app.profiles.any { it.isKids } }
        // A "profile" link with id "kids" must make the active profile a kids one.
        open("profile", "kids")
        until { c.app.activeProfileIsKids }
    }

    /**
     * Back on home opens the exit dialog instead of finishing, and confirming exit then finishes
     * the activity.
     */
    @Test fun backAtTheRootAsksThenExits() {
        val c = launch(managed)
        waitFor(s.welcomeShort)
        c.get().onBackPressedDispatcher.onBackPressed()
        waitFor(s.exitAppTitle)
        compose.onNodeWithText(s.exit).performClick()
        assertTrue(c.get().isFinishing)
    }

    @Test fun aVoiceIntentNavigatesAndSpeaks() {
        val c = launch(managed)
        waitFor(s.welcomeShort)
        // The test calls the shadow engine's init listener itself with SUCCESS, so the app sees
        // speech as ready before the voice intent arrives.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The backend queues a "news" intent with a phrase to say. The app must open the news
        // screen, speak that exact phrase, and leave no pending deep link.
        t.stubs.backend.pushVoiceIntent(managed, "news", say = "Abrindo as notícias")
        waitFor(s.newsForYou)
        assertEquals("Abrindo as notícias", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals(null, c.app.pendingDeepLink)
    }

    @Test fun keysRelayedByTheBackendReachTheWindow() {
        launch(managed)
        waitFor(s.welcomeShort)
        // keyCodeToString gives "KEYCODE_BACK". Relayed to the window on home, it opens the exit
        // dialog just as a real back press does.
        t.stubs.backend.pushPlayerKeys(managed, KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK))
        waitFor(s.exitAppTitle)
    }
}
