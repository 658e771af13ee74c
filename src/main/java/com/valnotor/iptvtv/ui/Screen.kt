/*
 * Closed set of navigation destinations: objects mark screens that take no arguments, and data
 * classes carry the kind, id or request a screen needs, so destinations compare by value and a
 * when over Screen can be exhaustive.
 */
package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.ContentKind

/** Navigation destinations of the app. */
sealed interface Screen {
    data object Home : Screen
    data class Catalog(val kind: ContentKind) : Screen
    data class Search(val kind: ContentKind) : Screen
    data class MovieDetail(val id: String) : Screen
    data class SeriesDetail(val id: String) : Screen
    data class Player(val req: PlayRequest) : Screen
    data object News : Screen
    data object Live : Screen
    data object Settings : Screen
    /** Detail screen for one person. */
    data class ActorDetail(val personId: String, val name: String) : Screen
}
