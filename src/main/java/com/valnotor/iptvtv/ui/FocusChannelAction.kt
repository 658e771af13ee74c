package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import com.valnotor.iptvtv.data.LiveChannel

/** Apply the focus to a channel :
 *  - update `focused`,
 *  - persist `lastLiveChannelId`. */
internal class FocusChannelAction(
    private val ch: LiveChannel,
    private val app: AppState,
    private val focused: MutableState<LiveChannel?>,
) : () -> Unit {
    /**
     * The channel is remembered as soon as it gains focus, before any playback.
     */
    override fun invoke() {
        focused.value = ch
        app.lastLiveChannelId = ch.id
    }
}
