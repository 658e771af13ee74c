package com.valnotor.iptvtv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

private const val CONT_ID = "__cont__" // "Continue watching" pseudo-category
private const val FAV_ID = "__fav__" // "Favorites" pseudo-category

@Composable
fun PlayerStatusOverlay(
    state: ResilientPlayer.State,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Emits nothing unless buffering or reconnecting, so callers can place the overlay
    // unconditionally and it disappears once playback is steady.
    if (!state.buffering && !state.reconnecting) return
    // Spinner while buffering or reconnecting, plus a status pill while reconnecting.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(
            modifier = Modifier.size(if (compact) 28.dp else 44.dp),
            color = T.orange
        )
        if (state.reconnecting) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC120A1E))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // Compact mode shows the shorter reconnecting text at 11sp. Full size shows the
                // signal-unstable text at 13sp.
                Text(
                    if (compact) LocalStrings.current.reconnecting else LocalStrings.current.signalUnstable,
                    color = T.txt,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun ChannelLogo(url: String?, contentDescription: String?, modifier: Modifier) {
    // Null, empty and whitespace-only URLs all skip the network load and use the bundled
    // placeholder.
    if (!url.isNullOrBlank()) {
        // Fit keeps the whole logo visible. The placeholder shows while the image loads.
        AsyncImage(
            model = url,
            contentDescription = contentDescription,
            modifier = modifier,
            placeholder = painterResource(R.drawable.channel_placeholder),
            contentScale = ContentScale.Fit
        )
    } else {
        // Crop fills the area with the placeholder instead of letterboxing it.
        Image(
            painter = painterResource(R.drawable.channel_placeholder),
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
