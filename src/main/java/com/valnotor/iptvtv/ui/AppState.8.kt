package com.valnotor.iptvtv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.ContentKind
import com.valnotor.iptvtv.data.IptvConfig
import com.valnotor.iptvtv.data.Repository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AppState : ViewModel() {

    private var deviceId: String = "unknown"
    private var managedMode = false

    internal var pendingBootConfig: IptvConfig? = null
    internal var profilePicked = false

    /**
     * Leaves the phase at ACTIVATION when the live check fails outside managed mode, at
     * PROFILE_PICK when profiles exist and none was picked yet, and otherwise at READY.
     */
    internal suspend fun bootWithConfig(cfg: IptvConfig) {
        setPhase(Phase.LOADING)
        setConfig(cfg)
        val repo = Repository(cfg)
        setRepo(repo)
        val s = strings
        setLoadingStage(s.ldLibrary)
        setFavorites(Backend.fetchFavorites(deviceId))
        setContinueItems(Backend.fetchContinue(deviceId))
        // Parental category lists are awaited before the catalogue loads.
        refreshParentalCats()
        setWatched(Backend.fetchWatched(deviceId))
        setRecentChannels(Backend.fetchRecent(deviceId))

        setLoadingStage(s.ldLive)
        var attempts = 0
        var ok = false
        // Up to three attempts; each one is judged by the live check under a 20s cap.
        while (attempts < 3 && !ok) {
            attempts++
            runCatching { repo.categories(ContentKind.LIVE) }
            // A timeout yields null and a thrown error yields false, so only a preload that
            // returns true within 20s passes.
            ok = runCatching { withTimeoutOrNull(20_000) { repo.preloadLive() } == true }.getOrDefault(false)
            // There is no pause after the third try, so the worst case is 3 × 20s + 2 × 1.5s =
            // 63s.
            if (!ok && attempts < 3) {
                setLoadingStage(s.reconnecting)
                delay(1500)
            }
        }
        if (!ok && !managedMode) {
            setActivationUi(ActivationUi.Error(s.errCantConnect))
            setPhase(Phase.ACTIVATION)
            return
        }
        // Managed mode continues the boot even when the live check failed.
        runCatching { repo.categories(ContentKind.VOD) }
        runCatching { repo.categories(ContentKind.SERIES) }
        setLoadingStage(s.ldMovies); setLoadingUnit(s.unitMovies); setLoadingCount(0)
        // The loader shows the running count from these callbacks; vodCount() sets
        // the final number once the preload settles.
        runCatching { repo.preloadVod { n -> setLoadingCount(n) } }
        setLoadingCount(repo.vodCount())
        // Keeps the final movie count on screen before the series stage resets it.
        delay(1800)

        setLoadingStage(s.ldSeries); setLoadingUnit(s.unitSeries); setLoadingCount(0)
        runCatching { repo.preloadSeries { n -> setLoadingCount(n) } }
        setLoadingCount(repo.seriesCount())
        // Not awaited: runs in the background while the boot continues.
        viewModelScope.launch { runCatching { repo.preloadSeriesDetails() } }
        delay(1800)

        // Kids mode loads only the kids home; otherwise games and featured rails load.
        if (getKidsMode()) {
            setLoadingStage(s.ldKids)
            loadKidsHome()
        } else {
            setLoadingStage(s.ldGames)
            loadTodayGames(allowAllChannels = true)
            setLoadingStage(s.ldFeatured)
            loadFeaturedItems()
        }

        // Profile fetch errors degrade to no profiles and no active profile.
        val (profiles, activeId) = runCatching {
            Backend.fetchProfiles(deviceId)
        }.getOrNull() ?: (emptyList() to "")
        setProfiles(profiles)
        setActiveProfileId(activeId)
        // With no profiles, or a profile already picked, the boot goes straight to READY.
        if (profiles.isNotEmpty() && !profilePicked) {
            // The config is kept so the boot can finish after a profile is picked.
            pendingBootConfig = cfg
            setPhase(Phase.PROFILE_PICK)
            return
        }
        setPhase(Phase.READY)
    }

}
