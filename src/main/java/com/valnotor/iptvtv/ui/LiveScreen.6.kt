package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.LiveChannel

// One channel line with focus and live styling, a logo, a name,
// an optional favourite star and an optional pulsing live dot.
@Composable
fun ChannelRow(
    channel: LiveChannel,
    isSelected: Boolean,
    isLive: Boolean,
    isFavorite: Boolean = false,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }

    // 0 when unfocused, springs to 1 on focus
    val slide = animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 400f),
        label = "fwd"
    )

    // The same shape is used for the layer clip and the border, so the border follows the clipped
    // outline.
    val shape = RectangleShape

        // The focused row is raised above its neighbours so its enlarged edges draw over them
        // instead of under them.
        Row(
            modifier = modifier
                .zIndex(if (focused) 1f else 0f)

                // grows slightly while focused, clipped to the row shape
                .graphicsLayer {
                    this.shape = shape
                    clip = true
                    // Scale grows from 1 to 1.03 as slide goes 0 to 1, so a 300dp row grows to
                    // about 309dp. A damping ratio below 1 lets it overshoot slightly before
                    // settling.
                    scaleX = 1f + 0.03f * slide.value
                    scaleY = 1f + 0.03f * slide.value
                }
                .fillMaxWidth()
                .background(
                    when {
                        // Focus is checked first, so a focused live row shows the focus gradient,
                        // not the live one.
                        focused  -> Brush.verticalGradient(listOf(Color(0x66CFE3FF), Color(0x1F7FB0FF)))
                        isLive   -> Brush.verticalGradient(listOf(Color(0x3AAFD0FF), Color(0x167FB0FF)))
                        else     -> Brush.verticalGradient(listOf(Color(0x2BC2DBFF), Color(0x0F7FB0FF)))
                    }
                )
                .border(
                    BorderStroke(if (focused) 2.dp else 1.dp, if (focused) T.orange else Color(0x59A9D4FF)),
                    shape
                )
                .onFocusChanged {
                    // Focus state follows every change, but onFocus fires only when focus is
                    // gained, not when it is lost.
                    focused = it.isFocused
                    if (it.isFocused) onFocus()
                }
                .clickable { onClick() }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Logo box
            Box(
                modifier = Modifier.width(52.dp).height(38.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF0E0719)), contentAlignment = Alignment.Center
            ) {
                ChannelLogo(channel.logo, channel.name, Modifier.fillMaxSize())
            }

            // The name takes the remaining width and is cut to one line, so the star and live dot
            // keep their space.
            Text(
                channel.name, modifier = Modifier.weight(1f), fontSize = 14.sp,
                color = if (focused) T.white else T.txt,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
           if (isFavorite) {
               Text(
                "\u2605", fontSize = 13.sp, color = T.orange
            )
           }
            // The dot is added last, so it sits at the far end of the row.
            if (isLive) PulsingDot()
        }
    }
