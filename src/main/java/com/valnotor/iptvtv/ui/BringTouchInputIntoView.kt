package com.valnotor.iptvtv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay

@OptIn(ExperimentalFoundationApi::class)
suspend fun bringTouchInputIntoView(requester: BringIntoViewRequester, marginPx: Float, sizePx: MutableState<IntSize>) {
    delay(300) // wait 300 ms before bringing the field into view
    // Failures inside this block are swallowed, not thrown to the caller.
    runCatching {
        // Field bounds extended downwards by the margin.
        val s = sizePx.value
        // For a 400x60 field and a 24 px margin, the target is 0,0 to 400,84.
        val target = Rect(0f, 0f, s.width.toFloat(), s.height.toFloat() + marginPx)
        requester.bringIntoView(target)
    }
}
