/*
 * Renders the profile's topics as toggle chips in rows of four and keeps the chosen topic slugs in
 * the shared selected set. Only the first chip is tied to firstReq, so focus can be placed on it.
 * When a toggle removes "esportes", the shared team state is cleared as well.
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.valnotor.iptvtv.data.NewsProfile

@Composable
internal fun ColumnScope.NewsProfileChips(
    profile: NewsProfile?,
    firstReq: FocusRequester,
    selected: MutableState<Set<String>>,
    team: MutableState<String?>,
) {
    // A null profile or missing topics gives an empty list, so no rows render.
    val topics = profile?.topics.orEmpty()
    // For example, ten topics give rows of 4, 4 and 2, and the row index lets the first row be
    // told apart.
    for (rowChunk in topics.chunked(4).withIndex()) {
        Row(
            Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (cell in rowChunk.value.withIndex()) {
                // The slug is the key stored in the set, and the label is the text shown.
                cell.value.let { (slug, label) ->
                    val on = selected.value.contains(slug)
                    ProfileChip(
                        label = label,
                        checked = on,
                        modifier = if (rowChunk.index == 0 && cell.index == 0) {
                            Modifier.focusRequester(firstReq)
                        } else {
                            Modifier
                        },
                        onToggle = {
                            selected.value =
                                if (selected.value.contains(slug)) {
                                    selected.value - slug
                                } else {
                                    selected.value + slug
                                }
                            // Ao desmarcar "esportes", limpa o time escolhido.
                            if (slug == "esportes" && !selected.value.contains(slug)) {
                                // This runs after the set update, so it fires only when this
                                // toggle removed the slug.
                                team.value = null
                            }
                        },
                    )
                }
            }
        }
    }
}
