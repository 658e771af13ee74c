/*
 * Two composables for a focusable left-side list row on TV. SideRow keeps its own focus flag,
 * which a spring animation turns into a 0-to-1 value. That value feeds a render-only scale, tilt
 * and shadow, while the flag picks the row's background, border and text styling. Gaining focus
 * also calls onFocused, and a click calls onClick. PulsingDot is an independent looping animation
 * that SideRow appends when showPulse is true.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text

@Composable
fun PulsingDot(modifier: Modifier = Modifier, color: Color = T.orange) {
    // One infinite transition drives both the size and the fade, so the two always stay in step.
    val tr = rememberInfiniteTransition(label = "dot")
    // s swings between 0.7 and 1.15 over 650 ms each way, reversing instead of jumping back, so a
    // full pulse takes 1.3 s.
    val s by tr.animateFloat(
        initialValue = 0.7f, targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            tween(650, easing = FastOutSlowInEasing),
            RepeatMode.Reverse
        ), label = "p"
    )
    // The 9 dp size is the layout size; the scaling happens in graphicsLayer, so neighbours never
    // move as the dot pulses.
    Box(
        modifier.size(9.dp).graphicsLayer {
            scaleX = s; scaleY = s
            // This maps s linearly onto alpha 0.5..1.0. At s = 0.7 alpha is 0.5, at 1.15 it is
            // 1.0, and at the midpoint 0.925 it is 0.75.
            alpha = (s - 0.7f) * 0.5f / 0.45f + 0.5f
        }.clip(CircleShape).background(color)
    )
}

/**
 * One selectable row in a left-side list. When focused, the row lifts toward
 * the viewer with a brighter background, a heavier orange border and a bolder
 * name.
 *
 * [showPulse] shows a pulsing dot at the end of the row.
 */
@Composable
fun SideRow(
    name: String,
    subtitle: String?,
    active: Boolean,
    modifier: Modifier = Modifier,
    showPulse: Boolean = false,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Starts false and is written only by onFocusChanged below, so it follows real focus rather
    // than the active flag.
    var focused by remember { mutableStateOf(false) }

    // Focus pop-out: animates from 0 to 1 while the row is focused; drives the
    // scale, tilt and drop shadow below.
    val focusScale by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow),
        label = "fwd",
    )

    // Focused wins over active, so an active row shows the focused gradient while it holds focus.
    val rowBg = when {
        focused -> Brush.verticalGradient(listOf(Color(0x66CFE3FF), Color(0x1F7FB0FF)))
        active  -> Brush.verticalGradient(listOf(Color(0x3AAFD0FF), Color(0x167FB0FF)))
        else    -> Brush.verticalGradient(listOf(Color(0x2BC2DBFF), Color(0x0F7FB0FF)))
    }
    // This colour pairs with the border width below, which is 2 dp when focused and 1 dp
    // otherwise.
    val rowBorder = if (focused) T.orange else Color(0x59A9D4FF)

    // The outer 4/3 dp padding comes before background and border, leaving a gap between rows. The
    // inner 14/10 dp padding sits inside the border.
    Box(
        modifier
            .zIndex(if (focused) 1f else 0f)
            // Perspective lift: scale the row and tilt it with depth so it reads
            // as rising toward the viewer while its drop-shadow deepens. All this
            // is render-time only (no layout).
            .graphicsLayer {
                // At focusScale 1 the row grows 4% wide and 16% tall, tilts −5°, and casts a 28 px
                // shadow. At 0 every value is neutral.
                scaleX = 1f + 0.040f * focusScale
                scaleY = 1f + 0.160f * focusScale
                // Scaling by density keeps the perspective of the tilt the same across screen
                // densities.
                cameraDistance = 16f * density
                rotationX = -5f * focusScale
                shadowElevation = 28f * focusScale
                shape = RectangleShape
                // Clipping is off because the scaled row and its shadow extend past the row's
                // bounds; zIndex above keeps that overflow drawn over sibling rows.
                clip = false
            }
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 3.dp)
            .background(rowBg)
            .border(BorderStroke(if (focused) 2.dp else 1.dp, rowBorder), RectangleShape)
            .onFocusChanged { if (it.isFocused) { focused = true; onFocused() } else focused = false }
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The 3 dp bar and 9 dp spacer appear only for the active row, pushing its text 12 dp to
        // the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (active) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(26.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(T.vioL),
                )
                Spacer(Modifier.width(9.dp))
            }
            // The weight lets the text take the remaining width, so a long name ellipsizes and the
            // pulse dot stays at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = if (focused || active) T.white else T.txt,
                    fontSize = 14.sp,
                    fontWeight = if (focused || active) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null subtitle drops the second line entirely, making the row shorter.
                subtitle?.let {
                    Text(
                        it,
                        color = if (focused) T.orange else T.txtDim,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // The dot uses its default colour and size.
            if (showPulse) PulsingDot()
        }
    }
}
