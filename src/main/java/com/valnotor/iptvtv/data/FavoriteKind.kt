package com.valnotor.iptvtv.data

/** The kinds of content that can be favourited. */
enum class FavoriteKind { LIVE, VOD, SERIES }
