/*
 * Shows a fixed bold run of four bullets in place of a setting's real value, using the shared
 * theme text colour.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun RowScope.SettingsInfoMasked() {
    Text(
        text = "••••",
        color = T.txt,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
