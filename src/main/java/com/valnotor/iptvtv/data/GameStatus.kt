package com.valnotor.iptvtv.data

/** Status do jogo. */
enum class GameStatus { UPCOMING, LIVE, ENDED }
