/*
 * Renders the app state's version name after a fixed label as one semi-bold 14sp text, callable
 * only inside a Row's content.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun RowScope.AppVersionInfoRow(app: AppState) {
    Text(
        "Aura Player  v" + app.appVersionName,
        color = T.txt,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
