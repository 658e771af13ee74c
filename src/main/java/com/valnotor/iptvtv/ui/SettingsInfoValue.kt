/*
 * Shows the device's manufacturer and model from the platform build info as one semi-bold text
 * line in the theme text colour.
 */
package com.valnotor.iptvtv.ui

import android.os.Build
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun RowScope.SettingsInfoValue() {
    // Trimming removes the joining space left at an edge when either build field is empty.
    Text(
        text = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        color = T.txt,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
