/*
 * Draws two focusable Compose tiles for a D-pad TV screen: a poster card for a GridItem and a text
 * button. Each tile keeps its own focused flag in remembered state, which onFocusChanged sets.
 * Most colours, borders, font weights and effects are chosen from that flag. The poster also turns
 * focus into a 0 to 1 spring value that drives its scale and shadow. Clicks go straight to the
 * caller's onClick, and colours come from T.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.valnotor.iptvtv.data.GridItem

/**
 * Poster tile with 2:3 artwork, or initials when there is no artwork, then a one-line name and a
 * fixed-height year row.
 */
@Composable
fun Poster(item: GridItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only onFocusChanged below writes this flag, and remember keeps it across recompositions.
    var focused by remember { mutableStateOf(false) }
    // Moves from 0 when unfocused to 1 when focused. The damping ratio is below 1, so the value
    // can overshoot 1 slightly before it settles, which gives a small bounce.
    val s by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 400f),
        label = "fwd",
    )
    // Modifier order matters here. zIndex draws the enlarged, focused tile above its neighbours.
    // onFocusChanged sits before clickable so it sees the focus that clickable takes. padding
    // comes last so the background and border also cover the padded area.
    Column(
        modifier
            .zIndex(if (focused) 1f else 0f)
            .graphicsLayer {
                // Example: s = 0.5 gives k = 1.04, and s = 1 gives k = 1.08, which is 8% larger.
                val k = 1f + 0.08f * s
                scaleX = k; scaleY = k
                // Shadow grows to 24 px at full focus.
                shadowElevation = 24f * s
                // A rectangular layer matches the square border below. clip = false keeps the
                // scaled layer from being cut off.
                shape = RectangleShape; clip = false
            }
            .background(
                if (focused) Brush.verticalGradient(listOf(Color(0x66CFE3FF), Color(0x1F7FB0FF)))
                else Brush.verticalGradient(listOf(Color(0x2BC2DBFF), Color(0x0F7FB0FF)))
            )
            .border(
                BorderStroke(
                    if (focused) 2.dp else 1.dp,
                    if (focused) T.orange else Color(0x59A9D4FF),
                ),
                RectangleShape,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Width fills the column and height follows the 2:3 ratio, so a 120dp-wide area is 180dp
        // tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(T.card),
            contentAlignment = Alignment.Center,
        ) {
            // Null or blank poster URLs fall through to the initials.
            if (!item.poster.isNullOrBlank()) {
                AsyncImage(
                    model = item.poster,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Example: "matrix" shows "MA". A one-character name shows that one character.
                Text(
                    item.name.take(2).uppercase(),
                    color = T.vioL,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // When focused, Clip together with basicMarquee scrolls the whole name without end after a
        // 600 ms delay. When unfocused, the name is cut to one line with an ellipsis.
        Text(
            item.name,
            color = if (focused) T.white else T.txt,
            fontSize = 12.sp,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(start = 2.dp, end = 2.dp, top = 6.dp, bottom = 0.dp)
                .then(
                    if (focused) Modifier.basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 600)
                    else Modifier
                ),
        )
        // The fixed 15dp height keeps this row even when there is no year, so all tiles share one
        // height.
        Box(
            Modifier.height(15.dp).padding(start = 2.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (!item.year.isNullOrBlank()) {
                Text(
                    item.year,
                    color = if (focused) T.orange else T.txtDim,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A text button for the D-pad: orange while focused, card-coloured otherwise. */
@Composable
fun FocusButton(text: String, modifier: Modifier = Modifier, focusRequester: FocusRequester? = null, onClick: () -> Unit) {
    // This flag only chooses colours, and onFocusChanged below sets it.
    var focused by remember { mutableStateOf(false) }
    // The requester is attached only when one is given, so the caller can move focus here.
    // onFocusChanged comes before clickable so it sees the focus that clickable takes. The border
    // uses the same 10dp shape as the clip.
    Box(
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) T.orange else T.card)
            .border(1.dp, if (focused) T.orange2 else T.line, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (focused) T.white else T.txt, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
