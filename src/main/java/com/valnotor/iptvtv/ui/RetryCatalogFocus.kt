package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

/** Retry loop for catalog focus: 8 times, each with a 50 ms delay. */
private suspend fun retryCatalogFocus(
    catReq: FocusRequester,
) {
    // Eight attempts 50 ms apart, about 400 ms in all; exceptions are swallowed.
    repeat(8) {
        delay(50)
        runCatching { catReq.requestFocus() }
    }
}
