package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Coroutine de foco do primeiro chip do modal. */
internal suspend fun newsProfileFocusCoroutine(firstReq: FocusRequester) {
    // The wait lets the first chip attach first, and a failed focus request is ignored.
    delay(80)
    runCatching { firstReq.requestFocus() }
}
