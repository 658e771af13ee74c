/*
 * Shows the configured server URL as a single muted 13sp line inside a row, cutting it off with an
 * ellipsis when it is too long.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.valnotor.iptvtv.data.IptvConfig

@Composable
internal fun RowScope.SettingsScreenServerUrlRow(config: IptvConfig?) {
    // With no config, a dash is shown instead.
    val serverUrl = config?.serverUrl ?: "—"
    Text(
        text = serverUrl,
        fontSize = 13.sp,
        color = T.txtMut,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
