package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend

// Corpo SUSPENSO do toggleParental(): adiciona/remove a categoria do controle
// parental no painel. Falhas são ignoradas.
internal suspend fun AppState.toggleParentalWork(
    block: Boolean,
    kind: String,
    catId: String,
) {
    // This also catches coroutine cancellation, so a cancelled call ends silently.
    runCatching {
        if (block) {
            Backend.addParentalCat(deviceId, kind, catId)
        } else {
            Backend.removeParentalCat(deviceId, kind, catId)
        }
    }
}
