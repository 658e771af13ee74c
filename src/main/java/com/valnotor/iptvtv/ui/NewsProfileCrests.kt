/*
 * Lays out the TEAMS list as chips in rows of five, showing each team's crest URL from crests when
 * one is present. At most one team is chosen at a time, through the shared team state.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.NewsProfileCrests(
    team: MutableState<String?>,
    crests: MutableState<Map<String, String>>,
) {
    // For example, twelve teams would give rows of 5, 5 and 2.
    for (row in TEAMS.chunked(5)) {
        Row(
            Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (name in row) {
                ProfileChip(
                    label = name,
                    checked = team.value == name,
                    crestUrl = crests.value[name],
                    onToggle = {
                        // Tocar no time já escolhido desmarca-o.
                        team.value = if (team.value == name) null else name
                    },
                )
            }
        }
    }
}
