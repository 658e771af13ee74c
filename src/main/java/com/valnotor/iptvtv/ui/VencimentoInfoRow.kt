/*
 * Shows the venc string unchanged as one semi-bold 14sp text inside a Row, matching the plano and
 * version rows.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun RowScope.VencimentoInfoRow(venc: String) {
    Text(
        venc,
        color = T.txt,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
