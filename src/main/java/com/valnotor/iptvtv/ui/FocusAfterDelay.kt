package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits briefly, then requests focus on [requester], ignoring any failure.
 */
internal suspend fun focusAfterDelay(requester: FocusRequester) {
    delay(60)
    // Any exception from requestFocus is swallowed and the call returns normally.
    runCatching { requester.requestFocus() }
}
