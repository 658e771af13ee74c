/*
 * Seeds a reminder due in one minute, boots the managed device, and waits until AppState raises it
 * as dueReminder. The modal is then composed from that value, and its watch button hands the
 * reminder's channel to AppState as the channel to play.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnotor.iptvtv.TestApp
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Reminder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Composes the modal only while dueReminder is set, which lets the test see it close.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderModalTest {
    @get:Rule(order = 0) val t = TestApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun aDueReminderShowsTheModalAndWatchNowQueuesItsChannel() {
        val managed = "tv-managed"
        runBlocking {
            // Starts 60 000 ms from now, which the modal should show as one minute. The id is left
            // empty for the backend to fill in.
            Backend.addReminder(managed, Reminder("", "101", "TV Centro HD", null, null, "Bom Dia Cidade", System.currentTimeMillis() + 60_000))
        }
        val app = t.start(managed)
        // Reminder checking runs after the boot, so READY alone is not enough to wait for.
        t.waitFor { app.phase == Phase.READY && app.dueReminder != null }
        compose.setContent {
            CompositionLocalProvider(LocalStrings provides app.strings) {
                app.dueReminder?.let { ReminderModal(it, onWatch = { app.watchDueReminder() }, onSnooze = { app.dismissDueReminder() }) }
            }
        }
        compose.onNodeWithText("Bom Dia Cidade").assertExists()
        // The countdown is computed from the start time, so 60 seconds ahead shows as one minute.
        compose.onNodeWithText(app.strings.startsInMin(1)).assertExists()
        compose.onNodeWithText(app.strings.watchNowRem).performClick()
        // Watch now queues channel "101" to be played.
        assertEquals("101", app.pendingPlayChannel?.id)
        // Watching clears dueReminder, so the modal is no longer composed.
        compose.onNodeWithText("Bom Dia Cidade").assertDoesNotExist()
    }
}
