package com.valnotor.iptvtv.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Touch UI = any non-TV device with a finger touchscreen. Decided from the UI mode
 * (TV vs the rest) AND the touchscreen configuration; Android TV keeps the D-pad UI.
 */
@Composable
fun isTouchUi(): Boolean {
    val ctx = LocalContext.current
    // Remember has no keys, so the result is fixed for as long as this call stays in composition.
    return remember {
        // If the service is unavailable the cast gives null, isTv becomes false, and only the
        // touchscreen check decides.
        val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // Only finger touchscreens count; stylus-only or no-touch screens keep the D-pad UI.
        val hasTouch = ctx.resources.configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER
        !isTv && hasTouch
    }
}

/** Touch UI on a short screen (height under 520dp). */
@Composable
fun isCompactMobile(): Boolean {
    // Read from LocalConfiguration so rotation recomposes this; a landscape phone 400dp tall
    // counts as compact.
    val isShort = LocalConfiguration.current.screenHeightDp < 520
    return isTouchUi() && isShort
}

/** On touch devices a floating top-right "‹ Voltar" button that calls [onBack]. */
@Composable
fun BoxScope.MobileBackButton(onBack: () -> Unit) {
    // Returns before emitting anything, so the button is never drawn on D-pad devices.
    if (!isTouchUi()) return
    Box(
        Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xE61B0E2E)).border(1.dp, Color(0x55A9D4FF), RoundedCornerShape(10.dp))
            .clickable(onClick = onBack).padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("‹ Voltar", color = T.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
