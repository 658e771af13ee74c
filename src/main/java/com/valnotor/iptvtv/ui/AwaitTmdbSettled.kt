/*
 * Sets the settled flag true after four seconds unless the coroutine is cancelled.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun awaitTmdbSettled(tmdbSettled: MutableState<Boolean>) {
    delay(4000L)
    tmdbSettled.value = true
}
