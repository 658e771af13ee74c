/*
 * Draws a dimmed full-screen layer with a centred card for one due reminder and keeps its
 * countdown current. The clock is sampled into now, a loop tied to the reminder's id refreshes it
 * every 20 seconds, and the minutes left are recomputed from it on each recomposition. Both
 * buttons and BACK only call back to the caller, which decides what watching or snoozing does.
 */
package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.Reminder
import kotlinx.coroutines.delay

/**
 * A reminder that is due, over whatever screen is showing: the programme, its channel, and when it
 * starts (now, or in N minutes). Watch now or close (snooze); BACK closes.
 */
@Composable
fun ReminderModal(reminder: Reminder, onWatch: () -> Unit, onSnooze: () -> Unit) {
    val s = LocalStrings.current
    val watchFocus = remember { FocusRequester() }
    // BACK snoozes, the same as the close button.
    BackHandler { onSnooze() }
    // Keyed on the reminder id, so a new reminder moves focus back to Watch.
    LaunchedEffect(reminder.id) { requestFirstFocus(watchFocus) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refreshes the clock every 20 s so the minute count falls while the card stays open. The loop
    // ends when the modal leaves composition or the id changes, which starts a new loop.
    LaunchedEffect(reminder.id) { while (true) { delay(20_000); now = System.currentTimeMillis() } }
    // Whole minutes left, rounded up; none left means it is starting.
    val mins = ((reminder.startTs - now + 59_999) / 60_000).toInt()
    // The headline falls back to the channel name, or an empty string, when the programme has no
    // title.
    val title = reminder.programTitle ?: reminder.channelName.orEmpty()

    Box(Modifier.fillMaxSize().background(Color(0xCC0A0614)), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(460.dp).clip(RoundedCornerShape(20.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF231634), Color(0xFF160C24))))
                .border(1.dp, Color(0x40FF7A29), RoundedCornerShape(20.dp))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("⏰  " + s.scheduledProgram, color = T.orange, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(10.dp))
            Text(title, color = T.white, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // The channel line is drawn only when a channel name is present.
            reminder.channelName?.let { Text(it, color = T.txtMut, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp)) }
            // Zero or negative minutes read as starting now; any other count uses the localised
            // text for N minutes.
            Text(if (mins <= 0) s.startingNow else s.startsInMin(mins), color = T.orange2, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Watch carries the requester that takes focus when the modal opens.
                FocusButton(s.watchNowRem, focusRequester = watchFocus, onClick = onWatch)
                FocusButton(s.close, onClick = onSnooze)
            }
        }
    }
}
