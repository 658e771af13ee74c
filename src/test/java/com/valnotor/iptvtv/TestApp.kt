package com.valnotor.iptvtv

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.valnotor.iptvtv.data.ActivationConfig
import com.valnotor.iptvtv.data.AppPrefs
import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.ui.AppState
import com.valnotor.iptvtv.ui.Phase
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.Running
import stubs.Stubs

/**
 * Test rule shared by the Robolectric tests: starts the stand-ins of stubs/ (fresh per-device state),
 * gives an [AppState] to start on them, and after each test cancels the app's viewModelScope, whose
 * pollers run forever.
 */
class TestApp : ExternalResource() {
    lateinit var stubs: Running
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val app = AppState()

    /**
     * Applies global state writes from the main looper. Compose's own applier (one per process) can
     * stop for good when Robolectric drops what an earlier test left queued; writes would then stay
     * unapplied and Compose never idle.
     */
    private var applier: ObserverHandle? = null

    override fun before() {
        stubs = Stubs.start()
        val main = Handler(Looper.getMainLooper())
        main.post { Snapshot.sendApplyNotifications() }
        applier = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    override fun after() {
        app.viewModelScope.cancel()
        // Runs what the test and the rules inside this one left queued (test classes make this rule
        // the outer one, order = 0), as Robolectric drops it.
        shadowOf(Looper.getMainLooper()).idle()
        applier?.dispose()
    }

    /** Two local lists on the Xtream stand-in (the second one active), as the activation saves them; returns their ids. */
    fun twoLists(): Pair<String, String> {
        val x = stubs.xtreamUrl
        val other = x.replace("127.0.0.1", "localhost")
        val first = AppPrefs.addAccount(ctx, ActivationConfig("dns", null, listOf(x), x, "demo", "demo123"))!!
        val second = AppPrefs.addAccount(ctx, ActivationConfig("dns", null, listOf(other), other, "demo", "demo123"))!!
        return first.id to second.id
    }

    /** app.start(deviceId, context), as the activity calls it. */
    fun start(deviceId: String): AppState = app.also { it.start(deviceId, ctx) }

    /** Starts [deviceId] with a kids profile, created on the backend and picked at boot; returns once READY. */
    fun startKids(deviceId: String): AppState {
        val kids = runBlocking { Backend.createProfile(deviceId, "Bia", null, true)!! }
        start(deviceId)
        waitFor { app.phase == Phase.PROFILE_PICK }
        app.pickProfile(kids.id)
        waitFor { app.phase == Phase.READY }
        return app
    }

    /** Runs the paused main looper (advancing its clock 50 ms a turn) until [done] holds. */
    fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }
}
