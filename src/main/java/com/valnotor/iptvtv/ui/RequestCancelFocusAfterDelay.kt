package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestCancelFocusAfterDelay(cancelReq: FocusRequester) {
    // Wait briefly before moving focus to the cancel button
    delay(60)
    // requestFocus throws if the requester is not attached yet; such failures are ignored.
    runCatching { cancelReq.requestFocus() }
}
