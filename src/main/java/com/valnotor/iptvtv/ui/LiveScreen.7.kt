package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.valnotor.iptvtv.data.LiveChannel

@Composable
private fun PillBtn(t: String, on: Boolean, onClick: (() -> Unit)? = null) {
    // Without onClick the pill only displays state and takes no clicks.
    Box(Modifier.clip(RoundedCornerShape(12.dp))
        .background(if (on) T.orange else T.card)
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
        .padding(horizontal = 22.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(t, color = if (on) T.white else T.txt, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses the device's default time zone and a 24-hour clock.
 */
private fun fmtClock(ms: Long) = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))

@Composable
internal fun ChannelRow(
    channel: LiveChannel,
    isPlaying: Boolean,
    isFavorite: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    val name = channel.name
    val logo = channel.logo
    // focusable and clickable share this source. With indication = null there is no ripple, so the
    // orange border is the only focus cue.
    val interaction = remember { MutableInteractionSource() }
    val focused = remember { mutableStateOf(false) }
    // Progress from 0 (unfocused) to 1 (focused) over 160 ms, not a scale factor; the layer below
    // multiplies it into size, tilt and shadow.
    val scale by animateFloatAsState(targetValue = if (focused.value) 1f else 0f, animationSpec = tween(160), label = "s")
    // Focused rows grow, tilt back and cast a shadow
    Row(modifier.fillMaxWidth().padding(5.dp).graphicsLayer {
        // At full focus the row is 3% wider and 14% taller. Camera distance is multiplied by
        // density so the tilt looks the same on every screen density.
        scaleX = 1f + (0.03f * scale); scaleY = 1f + (0.14f * scale); cameraDistance = 16f * density
        // clip = false lets the 24 px shadow draw outside the row's bounds. The shape keeps the
        // shadow's outline matching the 15 dp rounded corners clipped later.
        rotationX = -4f * scale; shadowElevation = 24f * scale; shape = RoundedCornerShape(15.dp); clip = false
    }.onFocusChanged { if (it.isFocused) { focused.value = true; onFocus() } else focused.value = false }
        .clip(RoundedCornerShape(15.dp))
        .background(if (focused.value) T.elevated else T.card)
        .then(if (focused.value) Modifier.border(2.dp, T.orange, RoundedCornerShape(15.dp)) else Modifier)
        .focusable(interactionSource = interaction).clickable(interactionSource = interaction, indication = null) { onClick() }
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(50.dp).clip(RoundedCornerShape(10.dp)).background(T.surface),
            contentAlignment = Alignment.Center) {
            // A null or empty logo falls back to the name's initials.
            if (!logo.isNullOrEmpty()) {
                AsyncImage(model = logo, contentDescription = null, contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().padding(4.dp))
            } else Text(initials(name), color = T.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.fillMaxWidth()) {
            Text(name, color = if (focused.value) T.orangeLight else T.txt, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
