/*
 * Waits 60 ms, then requests focus, discarding any exception it throws.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestFirstFocus(firstReq: FocusRequester) {
    delay(60)
    runCatching { firstReq.requestFocus() }
}
