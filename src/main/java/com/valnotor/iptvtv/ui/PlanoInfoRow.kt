/*
 * Shows the plano string unchanged as one semi-bold 14sp text inside a Row, styled like the
 * version and venc rows.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun RowScope.PlanoInfoRow(plano: String) {
    Text(
        plano,
        color = T.txt,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
