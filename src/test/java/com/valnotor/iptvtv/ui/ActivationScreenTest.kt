/*
 * Composes ActivationScreen directly in a ComponentActivity, fed from an AppState started for
 * "tv-new" once it reaches ACTIVATION. Its login and report callbacks are wired to
 * submitActivation and reportDiag. Input goes in either through the touch text fields or, under
 * the notouch qualifier, by clicking the on-screen TV keyboard keys. Tests poll TestApp.waitFor on
 * the phase or the UI state, then check AppState, the backend's record of the device, or the texts
 * shown.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.NetDiagnosis
import com.valnotor.iptvtv.data.NetVerdict
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ActivationScreen on a device with no account (ACTIVATION), wired as AppRoot wires it. */
@RunWith(RobolectricTestRunner::class)
class ActivationScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val app get() = t.app
    /**
     * Strings come from the AppState, so the texts looked up match what the screen renders.
     */
    private val s get() = app.strings
    /**
     * Every diagnosis the screen passes to reportProblem, in order.
     */
    private val reported = mutableListOf<NetDiagnosis>()

    /**
     * Must run first in each test. It waits for ACTIVATION so the composed screen reads the device
     * code, MAC and UI state of a started app.
     */
    private fun show() {
        t.start("tv-new")
        t.waitFor { app.phase == Phase.ACTIVATION }
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                ActivationScreen(
                    ui = app.activationUi, code = app.deviceCode, mac = app.deviceMac, onCancel = {},
                    onLogin = { mode, code, dns, user, pass -> app.submitActivation(mode, code, dns, user, pass) },
                    reportProblem = { reported += it; app.reportDiag(it) },
                )
            }
        }
    }

    /**
     * performScrollTo brings the node into view before the click, for fields and buttons inside a
     * scrolling container.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Touch: types into the screen's n-th text field. */
    private fun type(n: Int, text: String) = compose.onAllNodes(hasSetTextAction())[n].performTextInput(text)

    /** TV: presses the TvKeyboard keys (drawn after the fields) one by one. */
    private fun keys(text: String) = text.forEach { compose.onAllNodes(hasText(it.toString()) and hasClickAction()).onLast().performClick() }

    @Test @Config(qualifiers = "w960dp-h540dp-land-notouch")
    fun codeTypedOnTheTvKeyboardReachesReady() {
        show()
        keys("1234")            // the code field has the keyboard first
        // Clicking a field makes it the keyboard's target; the keys that follow type into it.
        click(s.iUser); keys("demo")
        click(s.passwordField); keys("demo123")
        click(s.signIn)
        t.waitFor { app.phase == Phase.READY }
        // The typed code is kept as the active server code once login succeeds.
        assertEquals("1234", app.activeServerCode)
    }

    @Test fun dnsTypedInTheTouchFieldsReachesReady() {
        show()
        click(s.serverDnsField)
        type(0, t.stubs.xtreamUrl.removePrefix("http://")); type(1, "demo"); type(2, "demo123")
        click(s.signIn)
        t.waitFor { app.phase == Phase.READY }
        assertEquals(t.stubs.xtreamUrl, app.config?.serverUrl)
        assertEquals(t.stubs.xtreamUrl, t.stubs.backend.device("tv-new").selfConfig?.optString("serverUrl"))
    }

    @Test fun aBlankFieldAndAWrongPasswordShowTheirErrors() {
        show()
        // The password is left blank, so signing in shows errFillFields at once, without waiting.
        type(0, "1234"); type(1, "demo")
        click(s.signIn)
        compose.onNodeWithText(s.errFillFields).assertExists()
        type(2, "wrong")
        click(s.signIn)
        // The wrong password goes to the server, so the test waits for the UI to leave Loading
        // before looking for the error.
        t.waitFor { app.activationUi != ActivationUi.Loading }
        compose.onNodeWithText(s.errWrongLogin).assertExists()
    }

    @Test fun testConnectionDiagnosesTheCodesServerAndReportsIt() {
        show()
        // All three fields are filled in code mode, so the connection test diagnoses the server
        // that code resolves to.
        type(0, "1234"); type(1, "demo"); type(2, "demo123")
        click(s.testConnection)
        t.waitFor { reported.isNotEmpty() }
        // single() also fails if the screen reported more than one diagnosis.
        assertEquals(NetVerdict.OK, reported.single().verdict)
        compose.onNodeWithText(s.diagOk).assertExists()
    }
}
