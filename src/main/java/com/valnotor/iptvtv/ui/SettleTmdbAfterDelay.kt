/*
 * Waits four seconds, then sets tmdbSettled to true; if cancelled earlier, the value is left
 * unchanged.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun settleTmdbAfterDelay(tmdbSettled: MutableState<Boolean>) {
    delay(4_000)
    tmdbSettled.value = true
}
