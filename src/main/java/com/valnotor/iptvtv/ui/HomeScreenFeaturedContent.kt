/*
 * Fills its whole area with artwork for a featured item, center-cropping the backdrop or poster
 * image, or painting a dark purple horizontal gradient when the item has neither.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.valnotor.iptvtv.data.FeaturedItem

@Composable
internal fun HomeScreenFeaturedContent(item: FeaturedItem) {
    // Backdrop takes priority; the poster is used only when the backdrop is null.
    val imageModel = item.backdrop ?: item.poster
    if (imageModel != null) {
        AsyncImage(
            model = imageModel,
            contentDescription = item.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Placeholder keeps the same full-size footprint the image would take.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(Color(0xFF2A1640), Color(0xFF1B0E2E)))),
        )
    }
}
