package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

/** Kataloq focus-u üçün retry dövrü: 8 dəfə, hər biri 50 ms gecikmə ilə. */
private suspend fun retryCatalogFocus(
    catReq: FocusRequester,
) {
    // Eight attempts 50 ms apart, about 400 ms in all; exceptions are swallowed.
    repeat(8) {
        delay(50)
        runCatching { catReq.requestFocus() }
    }
}
