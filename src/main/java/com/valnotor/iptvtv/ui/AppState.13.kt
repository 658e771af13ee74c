package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.EpgEntry
import com.valnotor.iptvtv.data.LiveChannel
import com.valnotor.iptvtv.data.Reminder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState : ViewModel() {

    private var gamesCatId: String? = null
    private var gamesEnrichPolling = false

    var deviceId: String = "unknown"
        private set

    private val handledReminderIds = HashSet<String>()
    private var reminderPolling = false

    private fun startGamesEnrichPolling() {
        // The flag is never reset, so at most one loop runs, and it lasts as long as
        // viewModelScope.
        if (gamesEnrichPolling) return
        gamesEnrichPolling = true
        viewModelScope.launch {
            var tick = 0
            while (true) {
                try {
                    // Tick starts at 0, so the first pass refreshes. With a non-empty list and 60
                    // s ticks, a refresh happens about every 5 minutes.
                    val catId = gamesCatId
                    // Rafraîchit les matchs à chaque tour tant que la liste est vide, sinon un tour sur 5
                    if (catId != null && (gameMatches.isEmpty() || tick % 5 == 0)) {
                        try {
                            repo?.refreshGames(catId)
                        } catch (_: Throwable) {
                        }
                    }
                    // Runs every tick, even when the refresh above threw.
                    loadTodayGames(gameMatches.isEmpty())
                } catch (_: Throwable) {
                }
                tick++
                // Poll plus fréquent quand un match est en cours
                val live = gameEnrich.values.any { it.status == "in" }
                delay(if (live) 30_000 else 60_000)
            }
        }
    }

    private fun startReminderPolling() {
        if (reminderPolling) return
        reminderPolling = true
        viewModelScope.launch {
            while (true) {
                // Ne fire pas si une modale est déjà affichée
                if (dueReminder == null) {
                    try {
                        val due = Backend.fetchDueReminders(deviceId)
                        // Checked again after the suspending fetch, since the modal may have been
                        // filled while it ran.
                        due.firstOrNull { it.id !in handledReminderIds }?.let { r ->
                            if (dueReminder == null) {
                                dueReminder = r
                            }
                        }
                    } catch (_: Throwable) {
                        // silencieux, polling continuera
                    }
                }
                delay(30_000)
            }
        }
    }

    /** Programme un rappel serveur-side pour la notification de fond d'écran. */
    fun scheduleReminder(channel: LiveChannel, program: EpgEntry) {
        viewModelScope.launch {
            try {
                Backend.addReminder(deviceId, Reminder(
                    id = "",
                    channelId = channel.id,
                    channelName = channel.name,
                    channelStreamUrl = channel.streamUrl,
                    channelLogo = channel.logo,
                    programTitle = program.title,
                    programStart = program.start,
                ))
            } catch (_: Throwable) {}
        }
    }

    /** L'utilisateur passe OK sur la modale : ferme la modale et ouvre le stream. */
    fun watchDueReminder() {
        val r = dueReminder ?: return
        // Recorded before the server delete so that, if the delete fails or a poll returns this
        // reminder first, the modal is not shown twice.
        handledReminderIds += r.id
        pendingPlayChannel = LiveChannel(
            r.channelId,
            r.channelName ?: "",
            r.channelLogo,
            null,
            r.channelStreamUrl ?: "",
            null,
            null,
        )
        // Cleared here so a later poll can show another pending reminder.
        dueReminder = null
        viewModelScope.launch {
            try { Backend.deleteReminder(deviceId, r.id) } catch (_: Throwable) {}
        }
    }

}
