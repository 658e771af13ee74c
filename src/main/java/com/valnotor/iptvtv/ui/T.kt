/*
 * Shared color palette and two gradient lists, held as Compose Color values in one object that
 * composables read as T.orange and so on. Several names are aliases: surface is bg1, orangeLight
 * is orange2 and muted is txtMut.
 */
package com.valnotor.iptvtv.ui

object T {
    val bg0 = androidx.compose.ui.graphics.Color(0xFF14091F)
    val bg1 = androidx.compose.ui.graphics.Color(0xFF1B0F2E)
    val panel = androidx.compose.ui.graphics.Color(0xFF1E1331)
    val card = androidx.compose.ui.graphics.Color(0xFF241A3A)
    val elevated = androidx.compose.ui.graphics.Color(0xFF33274F)
    val surface = bg1
    val line = androidx.compose.ui.graphics.Color(0x22FFFFFF)

    val orange = androidx.compose.ui.graphics.Color(0xFFFF7A29)
    val orange2 = androidx.compose.ui.graphics.Color(0xFFFF9D4D)
    val orangeLight = orange2
    val violet = androidx.compose.ui.graphics.Color(0xFF7C3AED)
    val vioL = androidx.compose.ui.graphics.Color(0xFFA855F7)
    val star = androidx.compose.ui.graphics.Color(0xFFFFC53D)

    val txt = androidx.compose.ui.graphics.Color(0xFFEDE7F5)
    val txtMut = androidx.compose.ui.graphics.Color(0xFFB9AFD0)
    val txtDim = androidx.compose.ui.graphics.Color(0xFF7E739A)
    val muted = txtMut
    val white = androidx.compose.ui.graphics.Color(0xFFFFFFFF)

    val bgGrad = listOf(androidx.compose.ui.graphics.Color(0xFF1A0E2E), androidx.compose.ui.graphics.Color(0xFF0E0719))
    /**
     * A two-element color list of the kind Compose's Brush gradient factories accept. Its first
     * stop has the same value as orange.
     */
    val orangeGrad = listOf(androidx.compose.ui.graphics.Color(0xFFFF7A29), androidx.compose.ui.graphics.Color(0xFFFF5E3A))
}
