package com.valnotor.iptvtv.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * This default is used only where no provider supplies Strings.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = compositionLocalOf { Strings(Lang.PT) }
