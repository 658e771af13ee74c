package com.valnotor.iptvtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.valnotor.iptvtv.R
import com.valnotor.iptvtv.data.EpgEntry

/*
 * Draws one programme entry with its time range, title, description and a
 * progress bar for the entry that is on air.
 */
@Composable
private fun EpgCard(
    entry: EpgEntry,
    nowMs: Long,
    isNow: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The card's own focus drives the highlight, and it is not kept across recomposition with a
    // different entry key.
    var highlighted by remember { mutableStateOf(false) }
    // Progress is the share of the slot already elapsed, for example start 1000, end 5000 and now
    // 2000 give 0.25. The end > start check avoids dividing by zero or a negative span, and
    // coerceIn keeps a clock outside the slot within 0..1.
    val progress = if (isNow && entry.end > entry.start) {
        ((nowMs - entry.start).toFloat() / (entry.end - entry.start).toFloat())
            .coerceIn(0f, 1f)
    } else 0f
    // Focus takes precedence over the on-air styling, so a focused current entry shows the focus
    // colours.
    val bg = when {
        highlighted -> Brush.verticalGradient(listOf(Color(0x59CFE3FF), Color(0x1A7FB0FF)))
        isNow -> Brush.verticalGradient(listOf(Color(0x40AFD0FF), Color(0x167FB0FF)))
        else  -> Brush.verticalGradient(listOf(Color(0x24C2DBFF), Color(0x0C7FB0FF)))
    }
    // onFocusChanged sits before clickable so that it observes the focus of the focusable that
    // clickable adds after it. The outer vertical padding lies outside the background to leave a
    // gap between cards, while the last padding insets the content inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(bg)
            .border(
                BorderStroke(
                    if (highlighted) 2.dp else 1.dp,
                    if (highlighted) T.orange else Color(0x59A9D4FF)
                ),
                RectangleShape
            )
            .onFocusChanged { highlighted = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "${fmtClock(entry.start)} – ${fmtClock(entry.end)}",
                color = if (isNow) T.orange else T.txtMut,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            if (isNow) {
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(T.orange)
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                ) {
                    Text(LocalStrings.current.nowBadge,
                        color = Color(0xFF14091F), fontSize = 8.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                }
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = entry.title,
            color = if (isNow) T.white else T.txt,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (!entry.description.isNullOrBlank()) {
            Text(
                text = entry.description,
                color = T.txtDim,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
        // The bar is hidden when progress is exactly 0, which covers an on-air entry whose start
        // has not been reached and one with an empty or inverted time span.
        if (isNow && progress > 0f) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x33FFFFFF))
            ) {
                // fillMaxWidth takes a fraction, and progress is already clamped to 0..1, so the
                // fill never overflows its track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(T.orange)
                )
            }
        }
    }
}

/**
 * The TV Material3 Button and ButtonDefaults.colors require this opt-in.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun PlayerBox(
    conn: Connection,
    chName: String,
    streamId: Int,
    streamUrl: String,
    isFullscreen: Boolean,
    onToggleFs: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.background(Color.Black)) {
        // With a blank URL no player is created, and the black box still shows the overlay and
        // buttons.
        if (streamUrl.isNotBlank()) {
            PlayerView(streamUrl, Modifier.fillMaxSize())
        }

        // This Box comes after the player so it draws on top of the video, and the gradient fades
        // from near-opaque black to transparent for the text to stay readable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(0.9f), Color.Transparent)))
                .padding(if (isFullscreen) 24.dp else 10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the titles the remaining width, which keeps the buttons at the
                // right edge and lets a long channel name ellipsize instead of pushing them out.
                Column(Modifier.weight(1f)) {
                    Text("● ${stringResource(R.string.playing_now)}",
                        color = T.orange,
                        fontSize = if (isFullscreen) 12.sp else 9.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                    Text(chName,
                        color = Color.White,
                        fontSize = if (isFullscreen) 28.sp else 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onToggleFs,
                        colors = ButtonDefaults.colors(
                            containerColor = Color.Black.copy(0.6f),
                            focusedContainerColor = T.orange,
                            focusedContentColor = Color(0xFF080A0F))) {
                        Text(if (isFullscreen) "⊟ Exit" else "⛶ Fullscreen",
                            fontSize = if (isFullscreen) 14.sp else 10.sp)
                    }
                    Button(onClick = onBack,
                        colors = ButtonDefaults.colors(
                            containerColor = Color.Black.copy(0.6f),
                            focusedContainerColor = Color(0xFFFFF3D7),
                            focusedContentColor = Color(0xFF080A0F))) {
                        Text("✕ " + (LocalStrings.current.back),
                            fontSize = if (isFullscreen) 14.sp else 10.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun CmBtn(icon: String, modifier: Modifier = Modifier,
                  onClick: () -> Unit) {
    // clip comes before background so the gradient follows the rounded corners, and the border is
    // given the same shape to match.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(Color(0x24FFF3D7), Color(0x08FFF3D7))))
            .border(
                BorderStroke(1.dp, Color(0x2EFFF3D7)),
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(icon, color = T.txtMut, fontSize = 17.sp)
    }
}

@Composable
private fun CmChip(text: String, active: Boolean,
                   modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(
                when {
                    active -> Brush.verticalGradient(listOf(Color(0xF2C8643F), Color(0xD9AF3B2C)))
                    else -> Brush.verticalGradient(listOf(Color(0x38FFF3D7), Color(0x12FFF3D7)))
                }
            )
            .border(
                BorderStroke(1.dp, if (active) Color(0xFFC8643F) else Color(0x66FFF3D7)),
                RoundedCornerShape(11.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = if (active) Color(0xFFC15A3F) else T.txt,
            fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.0.sp)
    }
}
