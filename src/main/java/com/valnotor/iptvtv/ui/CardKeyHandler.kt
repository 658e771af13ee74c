/*
 * Turns remote key-downs into actions on one live channel's info card, using shared states for
 * card visibility, last-shown time and the selected button. OK first shows the card; later presses
 * act on the selected button.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.valnotor.iptvtv.data.Favorite
import com.valnotor.iptvtv.data.FavoriteKind
import com.valnotor.iptvtv.data.LiveChannel

internal class CardKeyHandler(private val app: AppState, private val channel: LiveChannel, private val cardVisibleState: MutableState<Boolean>, private val cardShownAtState: MutableState<Long>, private val btnIdxState: MutableState<Int>) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up events return false, so they are not consumed.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            // All four arrow keys are consumed even while the card is hidden; up and down never
            // change anything.
            Key.DirectionLeft -> { if (cardVisibleState.value) { btnIdxState.value = 0; cardShownAtState.value = System.currentTimeMillis() }; true }
            Key.DirectionRight -> { if (cardVisibleState.value) { btnIdxState.value = 1; cardShownAtState.value = System.currentTimeMillis() }; true }
            Key.DirectionUp, Key.DirectionDown -> true
            Key.DirectionCenter, Key.Enter -> {
                // With the card shown, button 0 toggles the channel as a live favourite and
                // refreshes the shown time, and button 1 hides the card.
                if (!cardVisibleState.value) { cardVisibleState.value = true; cardShownAtState.value = System.currentTimeMillis() }
                else if (btnIdxState.value == 0) { app.toggleFav(Favorite(FavoriteKind.LIVE, channel.id, channel.name, channel.logo, channel.streamUrl)); cardShownAtState.value = System.currentTimeMillis() }
                else cardVisibleState.value = false
                true
            }
            else -> false
        }
    }
}
