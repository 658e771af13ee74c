/*
 * Draws a status marker inside a Row: an 8dp dot, a 6dp gap, then bold text, with dot and text
 * sharing one color so they read as a single status.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun RowScope.ColoredStatusInfoRow(stColor: Color, stTxt: String) {
    // Clip comes before background so the square box is filled only within the circle, giving a
    // round dot.
    Box(Modifier.size(8.dp).clip(CircleShape).background(stColor))
    Spacer(Modifier.width(6.dp))
    Text(
        stTxt,
        color = stColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
