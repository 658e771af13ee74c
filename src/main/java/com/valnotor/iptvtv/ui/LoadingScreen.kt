/*
 * Draws a full-screen loading view from the AppState fields loadingUnit, loadingCount and
 * loadingStage. One infinite transition is the clock for every looping effect: the drifting
 * background, the halo, the number pulse, and the animations that SweepBar and SweepDots add to
 * it. The count tweens toward loadingCount and is shown once above zero; until then three
 * staggered dots are shown instead.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Loading screen: takes the full width/height, large type, smooth animations.
 */
@Composable
fun LoadingScreen(app: AppState) {
    // The same transition is passed to SweepBar and SweepDots, which register their own animations
    // on it, so every looping effect runs off this one source.
    val inf = rememberInfiniteTransition(label = "loading")

    // Background breathing (colours that drift slowly)
    val bgT by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse),
        label = "bg"
    )
    // Halo behind the count
    val glowScale by inf.animateFloat(
        0.85f, 1.22f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "gs"
    )
    // Halo scale, halo alpha and the number pulse all use 1600 ms with the same easing and reverse
    // mode, so they rise and fall together.
    val glowAlpha by inf.animateFloat(
        0.18f, 0.55f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "ga"
    )
    // Gentle pulsing of the number
    val numScale by inf.animateFloat(
        0.98f, 1.05f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "ns"
    )

    // bgT goes 0 to 1 over 7 s and then back, so each gradient stop drifts between its two colours
    // on a 14 s round trip; at bgT 0.5 each stop is halfway between its pair.
    val topColor = lerp(Color(0xFF1B0B2E), Color(0xFF2C0E49), bgT)
    val bottomColor = lerp(Color(0xFF0E0719), Color(0xFF160A24), bgT)

    // The gradient is rebuilt from topColor and bottomColor as bgT changes, and the centred column
    // holds all the content.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(topColor, bottomColor))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Wordmark made of two words in different colours, 8 dp apart.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                Text("AURA", color = T.white, fontSize = 16.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                Spacer(Modifier.width(8.dp))
                Text("PLAYER", color = T.orange, fontSize = 16.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 4.sp)
            }
            Spacer(Modifier.height(34.dp))

            // ===== Core: pulsing halo + animated action =====
            Box(
                Modifier.height(220.dp), contentAlignment = Alignment.Center
            ) {
                // Radial halo
                Box(
                    Modifier
                        .size(320.dp)
                        .scale(glowScale)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    T.orange.copy(alpha = glowAlpha),
                                    Color.Transparent
                                )
                            ),
                            CircleShape
                        )
                )

                // The central content that changes with the current action
                key(app.loadingUnit) {
                    // Count that goes up
                    val shown by animateIntAsState(
                        targetValue = app.loadingCount,
                        animationSpec = tween(900, easing = FastOutSlowInEasing),
                        label = "count"
                    )
                    // The enclosing block is keyed on loadingUnit, so a new unit throws away the
                    // old animated count: shown starts at the current loadingCount, and only later
                    // changes tween over 900 ms.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        // A count of zero or below shows the dots instead. When the count rises
                        // from 0, the number appears as soon as the tween passes 0.
                        if (shown > 0) {
                            // "%,d" groups thousands with the default locale's separator, for
                            // example 12345 becomes "12,345" in an English locale.
                            Text(
                                "%,d".format(shown),
                                color = T.white,
                                fontSize = 96.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.scale(numScale)
                            )
                            // The unit name is followed by the localized "in catalog" text from
                            // LocalStrings.
                            Text(
                                "${app.loadingUnit} ${LocalStrings.current.inCatalog}",
                                color = T.orange,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 3.sp
                            )
                        } else {
                            // Before the number: 3 pulsing dots
                            SweepDots(inf)
                        }
                    }
                }
            }

            Spacer(Modifier.height(34.dp))
            // An ellipsis is always appended, so loadingStage should be given without one.
            Text("${app.loadingStage}…", color = T.white,
                fontSize = 19.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            // Localized subtitle in the dimmed text colour, centred under the stage line.
            Text(LocalStrings.current.loadingSubtitle, color = T.txtDim, fontSize = 13.sp,
                textAlign = TextAlign.Center)

            Spacer(Modifier.height(28.dp))
            // Indeterminate progress bar
            SweepBar(inf)
        }
    }
}

/** Thin bar with an orange segment that slides in a loop. */
@Composable
private fun SweepBar(inf: InfiniteTransition) {
    // Restart mode jumps pos from 1 back to 0, so the segment always sweeps left to right, once
    // every 1300 ms.
    val pos by inf.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1300, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "sweep"
    )
    BoxWithConstraints(
        modifier = Modifier
            .width(300.dp)
            .height(5.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(T.line)
    ) {
        // The track's width in pixels, read from the layout constraints, which the 300 dp width
        // modifier caps.
        val totalW = constraints.maxWidth.toFloat()
        // The moving segment is 34% of the track width.
        val seg = totalW * 0.34f
        // The segment travels from fully off the left edge at pos 0 to just past the right edge at
        // pos 1. For example, with a 600 px track the segment is 204 px, and at pos 0.5 the offset
        // is -204 + 804 × 0.5 = 198 px.
        val offsetPx = -seg + (totalW + seg) * pos
        // The segment is measured in pixels but Modifier.width takes Dp, so it is converted back
        // using the current density. The shift goes through graphicsLayer, so it moves only the
        // drawn layer without a new layout each frame, and the track's clip hides the parts
        // outside it.
        Box(
            Modifier
                .height(5.dp)
                .width(with(LocalDensity.current) { seg.toDp() })
                .graphicsLayer { translationX = offsetPx }
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, T.orange, Color.Transparent)
                    )
                )
        )
    }
}

/** Three orange dots whose opacity pulses out of step. */
@Composable
private fun SweepDots(inf: InfiniteTransition) {
    // Dots are spaced 12 dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Each dot registers its own animation on the shared transition. StartOffset delays dot i
        // by i × 160 ms (0, 160 and 320 ms), so with 700 ms per direction the pulses move across
        // the row like a wave.
        repeat(3) { i ->
            val a by inf.animateFloat(
                0.25f, 1f,
                infiniteRepeatable(
                    tween(700, easing = FastOutSlowInEasing),
                    RepeatMode.Reverse,
                    StartOffset(i * 160)
                ),
                label = "dot$i"
            )
            // Opacity swings between 0.25 and 1, so a dot never fades out completely.
            Box(
                Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(T.orange.copy(alpha = a))
            )
        }
    }
}
