package com.valnotor.iptvtv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.EpgEntry

/**
 * Detail modal for an EPG entry. Shows progress while the entry is on air and offers
 * scheduling for entries that have not started yet.
 */
@Composable
private fun EpgModal(
    entry: EpgEntry,
    nowMs: Long,
    onClose: () -> Unit,
    onSchedule: () -> Unit,
) {
    val startMs = entry.start
    // The window is half-open, so the entry counts as on air at its start instant but no longer at
    // its end instant. At exactly start it is on air and not upcoming, and after end both flags
    // are false.
    val onAir = nowMs in startMs until entry.end
    val upcoming = entry.start > nowMs
    // The end > start guard avoids dividing by zero or a negative span. Example: start 0, end
    // 3,600,000, now 900,000 gives 0.25.
    val progress = if (onAir && entry.end > entry.start) {
        ((nowMs - entry.start).toFloat() / (entry.end - entry.start)).coerceIn(0f, 1f)
    } else 0f
    val closeFocus = remember { FocusRequester() }
    BackHandler { onClose() }
    // requestFocus throws if the requester is not yet attached to a focusable node, so a failure
    // is swallowed and the modal still opens.
    LaunchedEffect(Unit) { runCatching { closeFocus.requestFocus() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xCC0A0614)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .width(580.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(T.panel)
                .border(BorderStroke(1.dp, Color(0x59A9D4FF)), RoundedCornerShape(16.dp))
                .padding(28.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${fmtClock(entry.start)} – ${fmtClock(entry.end)}",
                    color = T.orange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (onAir) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        LocalStrings.current.onAirDot,
                        color = T.orange,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(entry.title, color = T.white, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The description is non-null inside this branch because isNullOrBlank returned false.
            if (!entry.description.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    entry.description!!,
                    color = T.txtMut,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }
            // At the exact start instant progress is 0, so the bar is hidden rather than drawn
            // empty.
            if (onAir && progress > 0f) {
                Spacer(Modifier.height(18.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0x33FFFFFF)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill width is the progress fraction of the track, so 0.25 fills a
                    // quarter.
                    Box(
                        Modifier
                            .fillMaxWidth(progress)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(T.orange),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                FocusButton(LocalStrings.current.close, onClick = onClose, focusRequester = closeFocus)
                // Scheduling is offered only before the start; on-air and finished entries get
                // Close alone.
                if (upcoming) {
                    FocusButton(LocalStrings.current.schedule, onClick = onSchedule)
                }
            }
        }
    }
}
