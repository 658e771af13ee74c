package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.Favorite

// Corpo SUSPENSO do toggleFav(): com on == true remove o favorito do painel,
// senão o adiciona.
internal suspend fun AppState.toggleFavWork(on: Boolean, fav: Favorite) {
    // Unlike toggleParentalWork, errors are not caught here and reach the caller.
    if (on) Backend.removeFavorite(deviceId, fav.kind, fav.itemId)
    else Backend.addFavorite(deviceId, fav)
}
