/*
 * Renders the settings panel body inside a parent column: a version row, an update section shown
 * only while app.updateInfo is non-null, and a row of legal and logout buttons. The caller owns
 * the three MutableState holders. This code only writes to them, putting download errors into
 * updateError and setting showLegal or showLogout to true so the caller can react.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Settings panel content: version info, update controls, legal and logout buttons. */
@Composable
internal fun ColumnScope.SettingsPanelContent(
    strings: Strings,
    app: AppState,
    updateError: MutableState<String?>,
    showLegal: MutableState<Boolean>,
    showLogout: MutableState<Boolean>,
) {
    InfoRow(strings.iVersion) { SettingsVersionInfo(app) }
    app.updateInfo?.let { v ->
        Spacer(Modifier.height(6.dp))
        Text(strings.updateAvailablePrefix + (v.versionName ?: v.versionCode),
            color = Color(0xFF6FDD8B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        val pct = app.updateProgress
        // The progress value picks the label: null means idle, a negative value means downloading
        // with no known percentage, and a value such as 42 is passed to downloadingPct.
        val lbl = when {
            pct == null -> strings.downloadInstall
            pct < 0 -> strings.downloadingTxt
            else -> strings.downloadingPct(pct)
        }
        // Only starts a download when none is in progress.
        FocusButton(lbl, onClick = remember(pct, app) {
            { if (pct == null) app.downloadAndInstallUpdate { updateError.value = it } }
        })
        // This code never resets updateError, so a reported error stays visible until the caller
        // clears it.
        updateError.value?.let {
            Text(it, color = Color(0xFFFF5E5E), fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The lambda is remembered without keys, so it keeps writing to the showLegal holder from
        // the first composition.
        FocusButton(strings.bLegal, onClick = remember { { showLegal.value = true } })
        // Sign-out is only offered when the app allows logging out.
        if (app.canLogout) {
            FocusButton(strings.bLogout, onClick = remember { { showLogout.value = true } })
        }
    }
}
