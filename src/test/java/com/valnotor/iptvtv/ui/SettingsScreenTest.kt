/*
 * Drives SettingsScreen's sections on a TV configuration: the plan and account expiry, the PIN
 * change, blocked categories, logout, switching lists, the update download, phone pairing and the
 * connection test. open waits for READY and for the update check's result, then composes the
 * screen. Labels are found through the Portuguese Strings table s, and results are checked on
 * AppState, the stub backend, or the shadowed application.
 */
package com.valnotor.iptvtv.ui

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SettingsScreen's jobs on the stand-ins, driven through its buttons. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Labels are looked up in this Portuguese table, so the tests find nodes only if the screen
     * shows the same language.
     */
    private val s = Strings(Lang.PT)

    /** Boots [deviceId] to READY and shows Settings, once the start's update check has offered v3.70. */
    private fun open(deviceId: String = "tv-managed"): AppState {
        val app = t.start(deviceId)
        // The update offer arrives after READY; waiting for it keeps the update test from racing.
        t.waitFor { app.phase == Phase.READY && app.updateInfo != null }
        compose.setContent { CompositionLocalProvider(LocalStrings provides app.strings) { SettingsScreen(app) {} } }
        return app
    }

    /** Clicks a section of the rail. */
    private fun section(label: String) = compose.onNodeWithText(label, substring = true).performClick()
    /** Clicks the last node showing [text] (a dialog's, when one is open), scrolled into view. */
    private fun click(text: String, scroll: Boolean = true) =
        compose.onAllNodesWithText(text).onLast().apply { if (scroll) performScrollTo() }.performClick()
    /**
     * Substring matching, since values such as the expiry share a line with a label.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun showsThePlanAndTheAccountsExpiry() {
        open()
        compose.onNodeWithText(s.planManaged).assertExists()
        section(s.secAccount)
        // The expected text is formatted from the epoch seconds times 1000 with the device's
        // default locale, so it matches whatever the screen formats.
        val expiry = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(1924992000L * 1000))
        t.waitFor { shown(expiry) }
    }

    @Test fun changingThePinChangesTheParentalPin() {
        val app = open()
        section(s.secSecurity)
        click(s.bChangePin)
        ("1234" + "5678" + "5678").forEach { click(it.toString(), scroll = false) }
        t.waitFor { shown(s.pinChangedMsg) }
        assertEquals("5678", app.parentalPin)
    }

    @Test fun blockingACategoryReachesTheBackend() {
        open()
        section(s.secSecurity)
        click(s.bManageBlocked)
        t.waitFor { shown("Abertos") }
        click("Abertos")
        // Blocking a category is written to the device's live parental set on the backend.
        t.waitFor { "1" in t.stubs.backend.device("tv-managed").parentalLive }
    }

    @Test fun logoutReturnsToActivation() {
        t.twoLists()
        val app = open("tv-local")
        click(s.bLogout)
        // The second click hits the confirmation's button, since click() takes the last matching
        // node.
        click(s.bLogout)  // the confirmation's button
        // Logout switches the phase at once, so no wait is needed.
        assertEquals(Phase.ACTIVATION, app.phase)
    }

    @Test fun activatingAnotherListReloadsIt() {
        val (first, _) = t.twoLists()
        val app = open("tv-local")
        section(s.secAccount)
        click(s.bActivate)
        // The other list becomes active, and the reload points the config back at the stub server.
        t.waitFor { app.phase == Phase.READY && app.activeAccountId == first && app.config?.serverUrl == t.stubs.xtreamUrl }
    }

    @Test fun theUpdateIsDownloadedAndHandedToTheInstaller() {
        open()
        click(s.downloadInstall)
        var intent: Intent? = null
        // The installer intent is started asynchronously, so the shadow application's started
        // activities are polled.
        t.waitFor { shadowOf(t.ctx as Application).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("com.valnotor.iptvtv.fileprovider", intent!!.data!!.authority)
        // The downloaded file in the cache's updates folder has the same length as the served
        // package.
        assertEquals(File("stubs/data/update.apk").length(), File(t.ctx.cacheDir, "updates/update.apk").length())
    }

    @Test fun aPhonePairedWithTheShownCodeIsListedUntilDisconnected() {
        val app = open()
        section(s.secVoice)
        click(s.connectPhone)
        t.waitFor { shown(s.pairingHint) && !shown(s.generatingCode) }
        // Pairs a phone on the stub backend using the device id shown for pairing, and gets back
        // the code the screen should display.
        val code = t.stubs.backend.pairPhone(app.pairingDeviceId, "Pixel")
        compose.onNodeWithText(code).assertExists()
        // The paired phone's name appears once the dialog closes on the pairing.
        t.waitFor { shown("Pixel") }  // the dialog has closed on the pairing
        click(s.bDisconnect)
        t.waitFor { !shown("Pixel") }
        // After disconnecting, the backend's paired list for the device is empty.
        assertEquals(emptyList<Any>(), runBlocking { Backend.fetchPairedList(app.pairingDeviceId) })
    }

    @Test fun theDiagnosisShowsItsVerdict() {
        open()
        section(s.secAccount)
        // The account rows load before the button, so the test waits for them first.
        t.waitFor { shown(s.iConnections) }  // the account's rows have come in above the button
        click(s.testConnection)
        t.waitFor { shown(s.diagOk) }
    }
}
