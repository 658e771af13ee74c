package com.valnotor.iptvtv.data

/** Um confronto (jogo) com os canais disponíveis para assisti-lo. */
data class GameMatch(
    val key: String,           // horário|TIME_A|TIME_B|feminino
    val timeLabel: String,     // "20:30"
    val startMinutes: Int,     // minutos desde 00:00, para ordenar
    val teamA: String,
    val teamB: String,
    val feminino: Boolean,
    val channels: List<LiveChannel>,
)
