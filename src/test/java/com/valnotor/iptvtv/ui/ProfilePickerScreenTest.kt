/*
 * Boots the managed device with profiles already on the backend, so it stops at PROFILE_PICK, then
 * drives ProfilePickerScreen. One test picks a profile and checks that the boot finishes and the
 * backend records the active profile. The other creates a profile through the form and checks it
 * appears both on screen and on the backend.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ProfilePickerScreen at boot (PROFILE_PICK) on the managed device, which has profiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ProfilePickerScreenTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val managed = "tv-managed"
    /**
     * A getter over t.app, valid only after t.start has run.
     */
    private val app get() = t.app

    private fun pickAtBoot() {
        // Two profiles, one marked as kids, are written before the boot so that the boot asks for
        // a pick.
        runBlocking { Backend.createProfile(managed, "Ana", "🦊", false); Backend.createProfile(managed, "Kids", null, true) }
        t.start(managed)
        t.waitFor { app.phase == Phase.PROFILE_PICK }
        compose.setContent { CompositionLocalProvider(LocalStrings provides app.strings) { ProfilePickerScreen(app) } }
    }

    @Test fun pickingAProfileAtBootFinishesTheBoot() {
        pickAtBoot()
        // The kids profile shows its tag.
        compose.onNodeWithText(app.strings.kidsTag).assertExists()
        compose.onNodeWithText("Ana").performClick()
        t.waitFor { app.phase == Phase.READY }
        // Picking a profile sets it as active on the backend as well.
        assertEquals(app.profiles.single { it.name == "Ana" }.id, t.stubs.backend.device(managed).activeProfile)
    }

    @Test fun aCreatedProfileAppears() {
        pickAtBoot()
        compose.onNodeWithText(app.strings.newProfile).performClick()
        // The name field is the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("Bia")
        compose.onNodeWithText("🐼").performClick()
        compose.onNodeWithText(app.strings.save).performClick()
        t.waitFor { app.profiles.any { it.name == "Bia" } }
        compose.onNodeWithText("Bia").assertExists()
        // The chosen avatar is saved with the name.
        assertTrue(t.stubs.backend.device(managed).profiles.any { it.optString("name") == "Bia" && it.optString("avatar") == "🐼" })
    }
}
