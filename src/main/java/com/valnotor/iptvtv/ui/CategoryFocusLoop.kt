package com.valnotor.iptvtv.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class CategoryFocusLoop(private val categoryRequester: FocusRequester) : suspend (CoroutineScope) -> Unit {
    // Requests focus on the category list eight times, 50 ms apart, ignoring failures.
    override suspend fun invoke(scope: CoroutineScope) {
        // With 8 tries 50 ms apart, retrying lasts up to 400 ms. runCatching stops one throwing
        // requestFocus from ending the retries.
        repeat(8) { delay(50); runCatching { categoryRequester.requestFocus() } }
    }
}
