/*
 * Draws the live-TV category column: one row per category, with a channel count, a lock prefix for
 * adult categories and a pulse on the category of the playing channel. Focusing a row makes it the
 * active category. Clicking a row also makes it active, and if isLiveLocked reports it locked, its
 * id goes into pinFor. Pressing right hands over to the channel list by writing the first
 * channel's id into focusTargetId. catReq is attached only to the active row, so requesting it
 * returns focus to the current selection.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.LiveChannel

internal class LiveCategorySidebar(
    private val channels: MutableState<List<LiveChannel>>,
    private val focusTargetId: MutableState<String?>,
    private val categories: List<com.valnotor.iptvtv.data.Category>,
    private val active: MutableState<LiveChannel?>,
    private val repo: com.valnotor.iptvtv.data.Repository,
    private val app: AppState,
    private val catReq: FocusRequester,
    private val activeCatId: MutableState<String?>,
    private val pinFor: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Right consumes the key only when channels exist; with an empty list the event passes
        // through unhandled.
        Column(
            Modifier.width(250.dp).fillMaxHeight().onKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight && channels.value.isNotEmpty()) {
                    // Stores the first channel's id rather than requesting focus directly.
                    focusTargetId.value = channels.value[0].id; true
                } else false
            }.verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(14.dp))
            // Fall back to the repository when the active channel carries no category
            val playingCat = active.value?.let { it.categoryId ?: repo.liveChannelById(it.id)?.categoryId }
            categories.forEach { c ->
                val locked = repo.isAdultLiveCategory(c.id)
                // The count comes from three sources: CONT_ID uses the recent-channel list, FAV_ID
                // counts only LIVE favorites, and any other id asks the repository.
                SideRow(
                    name = (if (locked) "🔒 " else "") + c.name,
                    subtitle = LocalStrings.current.countChannels(
                        when (c.id) { CONT_ID -> app.recentChannels.size; FAV_ID -> app.favorites.count { it.kind == FavoriteKind.LIVE }; else -> repo.liveCount(c.id) },
                    ),
                    active = c.id == activeCatId.value,
                    showPulse = c.id == playingCat,
                    onFocused = { activeCatId.value = c.id },
                    onClick = {
                        activeCatId.value = c.id
                        if (isLiveLocked(app, c.id)) pinFor.value = c.id
                    },
                    modifier = if (c.id == activeCatId.value) Modifier.focusRequester(catReq) else Modifier,
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
