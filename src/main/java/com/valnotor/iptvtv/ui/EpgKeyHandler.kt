/*
 * Handles key events so that pressing right moves focus to the first EPG entry, but only while the
 * guide list has entries.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.valnotor.iptvtv.data.EpgEntry

internal class EpgKeyHandler(
    private val thisBox: BoxScope,
    private val epg: MutableState<List<EpgEntry>>,
    private val epgFirstReq: FocusRequester,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown matches, so the KeyUp of the same press returns false and passes on.
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight && epg.value.isNotEmpty()) {
            // A failing focus request is swallowed, and the event still counts as consumed.
            runCatching { epgFirstReq.requestFocus() }; return true
        }
        return false
    }
}
