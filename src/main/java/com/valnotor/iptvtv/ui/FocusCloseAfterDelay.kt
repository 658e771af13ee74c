package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

/**
 * Aguarda 60 ms e então tenta focar o botão fechar, ignorando qualquer falha do pedido de foco.
 */
internal suspend fun focusCloseAfterDelay(closeReq: FocusRequester) {
    // The 60 ms wait gives the close button time to be composed and attached.
    delay(60)
    // requestFocus throws if the requester is not attached; runCatching makes that a no-op.
    runCatching { closeReq.requestFocus() }
}
