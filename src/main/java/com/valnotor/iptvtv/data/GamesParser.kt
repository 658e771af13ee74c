package com.valnotor.iptvtv.data

import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Detecta e agrupa canais de JOGO AO VIVO a partir do nome do canal.
 *
 * NÃO usa grupo, filtro de idioma nem lista de liga. Opera SOMENTE por formato de nome
 * (horário + dois times separados por "x" / "vs").
 */
object GamesParser {

    private val TIME = Regex("""(\d{1,2}):(\d{2})""")
    private val SEP = Regex("""\s+(?:[x×]|vs\.?)\s+""", RegexOption.IGNORE_CASE)
    private val TRAILING_OPT = Regex("""\s+\d{1,2}\s*$""") // número solto no fim do nome
    private val FEM = Regex("""\(\s*F\s*\)|\bfemin\w*""", RegexOption.IGNORE_CASE)

    private val PREFIX = Regex(
        """^\s*(?:jogo|canal|futebol|ao vivo|evento|live)\b[\s:\-–|]*""",
        RegexOption.IGNORE_CASE,
    )
    private val CHAMP_CUT = Regex("""\s+[-–—|]\s+.*$""")

    fun parse(channels: List<LiveChannel>): List<GameMatch> {
        // Insertion order keeps games with the same start in first-seen order after the stable
        // sort.
        val acc = LinkedHashMap<String, MutableList<LiveChannel>>()
        val meta = HashMap<String, Parsed>()
        for (c in channels) {
            val p = parseOne(c.name) ?: continue
            acc.getOrPut(p.key) { mutableListOf() }.add(c)
            // The first channel parsed for a key supplies the labels. Later duplicates only add
            // channels.
            meta.putIfAbsent(p.key, p)
        }
        return acc.mapNotNull { (key, chans) ->
            val p = meta[key] ?: return@mapNotNull null
            GameMatch(key, p.timeLabel, p.startMinutes, p.teamA, p.teamB, p.feminino, chans)
        }.sortedBy { it.startMinutes }
    }

    /** Chave de um confronto; a mesma usada por [parse]. */
    fun keyOf(timeLabel: String, a: String, b: String, fem: Boolean): String =
        "$timeLabel|${a.uppercase()}|${b.uppercase()}|$fem"

    private fun parseOne(name: String): Parsed? {
        val n = name.trim()

        val tm = TIME.find(n) ?: return null
        val h = tm.groupValues[1].toIntOrNull() ?: return null
        val mm = tm.groupValues[2].toIntOrNull() ?: return null
        if (h !in 0..23 || mm !in 0..59) return null
        val feminino = FEM.containsMatchIn(n)
        // All times are blanked before splitting, so "20:30" never ends up inside a team name.
        val resto = TIME.replace(n, " ")

        // Only the first separator splits the name. Any later " x " stays inside team B.
        val parts = resto.split(SEP, limit = 2)
        if (parts.size != 2) return null
        val a = clean(parts[0].replace(PREFIX, "").replace(TRAILING_OPT, ""))
        val b = clean(parts[1].replace(CHAMP_CUT, "").replace(TRAILING_OPT, ""))
        if (a.length < 2 || b.length < 2) return null

        // Zero padding makes "9:05" and "09:05" produce the same key.
        val timeLabel = "%02d:%02d".format(h, mm)
        return Parsed(
            key = keyOf(timeLabel, a, b, feminino),
            timeLabel = timeLabel, startMinutes = h * 60 + mm,
            teamA = a, teamB = b, feminino = feminino,
        )
    }

    private fun clean(s: String): String =
        s.replace(FEM, "").replace(Regex("""\s+"""), " ").trim()

    /** Status de um jogo conhecendo só o horário de início, num instante (epoch ms). */
    fun statusOf(startMinutes: Int, now: Long): GameStatus {
        // The start is placed on today's date in the default time zone, so only the time of day
        // from startMinutes is used; just after midnight, a kickoff late yesterday may still be live.
        val start = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, startMinutes / 60)
            set(java.util.Calendar.MINUTE, startMinutes % 60)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        // A game counts as LIVE for 130 minutes after kickoff. For example, a 20:30 start is ENDED
        // from 22:40.
        val live = 130 * 60_000L
        return when {
            now < start - 86_400_000L + live -> GameStatus.LIVE
            now < start        -> GameStatus.UPCOMING
            now < start + live -> GameStatus.LIVE
            else               -> GameStatus.ENDED
        }
    }

    private data class Parsed(
        val key: String, val timeLabel: String, val startMinutes: Int,
        val teamA: String, val teamB: String, val feminino: Boolean,
    )
}
