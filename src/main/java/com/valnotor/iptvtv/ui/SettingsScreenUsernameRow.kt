/*
 * Shows the configured username inside a row as one 14sp semibold line in the main text colour.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.IptvConfig

@Composable
internal fun RowScope.SettingsScreenUsernameRow(config: IptvConfig?) {
    // With no config, the dash placeholder appears, matching the server URL row.
    val username = config?.username ?: "—"
    Text(
        text = username,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        color = T.txt
    )
}
