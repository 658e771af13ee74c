package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Foca o botão de fechar do modal após um breve atraso. */
internal suspend fun newsModalFocusCoroutine(closeReq: FocusRequester) {
    // The short wait lets the close button attach first, and a failed focus request is ignored.
    delay(60)
    runCatching { closeReq.requestFocus() }
}
