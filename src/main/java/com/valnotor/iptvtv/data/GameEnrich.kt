package com.valnotor.iptvtv.data

/** Overlay opcional para um confronto. */
data class GameEnrich(
    val crestA: String?,
    val crestB: String?,
    val matched: Boolean,
    val league: String?,
    val status: String?,
    val minute: String?,
    val scoreA: Int?,      // placar do time A; null se não disponível
    val scoreB: Int?,      // placar do time B (idem)
    val day: Int?,
)
