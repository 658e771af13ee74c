package com.valnotor.iptvtv.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.valnotor.iptvtv.data.Http
import java.util.Collections
import java.util.WeakHashMap
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener

/**
 * The app's ExoPlayer wrapper: a player whose HTTP goes through the app's okhttp client and reports
 * the node it connects to, the buffering / reconnecting state, auto-reconnect of live streams after
 * a playback error, the screen kept on while playing, and the quality metrics of the telemetry.
 */
object ResilientPlayer {
    /** What the player overlay shows. */
    data class State(val buffering: Boolean = false, val reconnecting: Boolean = false)

    /** Quality of the current stream: bandwidth estimate, time to first frame (-1 before it), and
     *  the stalls after the first frame. */
    data class Metrics(val bandwidthKbps: Int?, val ttffMs: Long, val rebufferCount: Int, val rebufferMs: Long)

    /** Per-player counters, fed by the analytics events of a player made by [build]. */
    private class Tracker : AnalyticsListener {
        var reconnecting = false
        var bandwidthKbps: Int? = null
        var startMs = 0L
        var ttffMs = -1L
        var rebufferCount = 0
        var rebufferMs = 0L
        var stallStart = -1L
        var lastState = Player.STATE_IDLE

        override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
            // A new stream starts its counts afresh.
            startMs = eventTime.realtimeMs; ttffMs = -1; rebufferCount = 0; rebufferMs = 0; stallStart = -1
        }

        override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
            val now = eventTime.realtimeMs
            if (state == Player.STATE_BUFFERING && lastState == Player.STATE_IDLE) {
                // prepare(), first or after an error: time to first frame counts from here.
                startMs = now; ttffMs = -1
            } else if (state == Player.STATE_BUFFERING && lastState == Player.STATE_READY && ttffMs >= 0) {
                rebufferCount++; stallStart = now
            }
            if (state != Player.STATE_BUFFERING && stallStart >= 0) { rebufferMs += now - stallStart; stallStart = -1 }
            lastState = state
        }

        override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
            if (ttffMs < 0) ttffMs = eventTime.realtimeMs - startMs
        }

        override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
            bandwidthKbps = (bitrateEstimate / 1000).toInt()
        }
    }

    private val trackers: MutableMap<Player, Tracker> = Collections.synchronizedMap(WeakHashMap())

    /** A player on the app's okhttp client; [onNode] gets the IP and host of each connection. */
    fun build(ctx: Context, onNode: ((ip: String, host: String) -> Unit)? = null): ExoPlayer {
        val main = Handler(Looper.getMainLooper())
        val client = Http.client.newBuilder().apply {
            if (onNode != null) eventListener(object : EventListener() {
                override fun connectionAcquired(call: Call, connection: Connection) {
                    val ip = connection.socket().inetAddress?.hostAddress ?: return
                    val host = call.request().url.host
                    main.post { onNode(ip, host) }
                }
            })
        }.build()
        val player = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, OkHttpDataSource.Factory(client))))
            .build()
        val tracker = Tracker()
        player.addAnalyticsListener(tracker)
        trackers[player] = tracker
        return player
    }

    /** Reports the player's state on every change; the returned function stops it. */
    fun observe(player: Player, onState: (State) -> Unit): () -> Unit {
        val listener = object : Player.Listener {
            override fun onEvents(p: Player, events: Player.Events) {
                val reconnecting = trackers[p]?.reconnecting == true && p.playbackState != Player.STATE_READY
                onState(State(p.playbackState == Player.STATE_BUFFERING, reconnecting))
            }
        }
        player.addListener(listener)
        return { player.removeListener(listener) }
    }

    /** Re-prepares a live stream after a playback error, 1 s, 2 s, 4 s, then every 8 s until it
     *  plays again, and reports the state; [detach] (or [close]) ends it. */
    class AutoReconnect internal constructor(
        private val player: Player,
        private val isLive: Boolean,
        private val onState: (State) -> Unit,
    ) : Player.Listener, AutoCloseable {
        private val handler = Handler(player.applicationLooper)
        private var attempt = 0
        private var retrying = false
        private val retry = Runnable { player.seekToDefaultPosition(); player.prepare() }

        private fun setRetrying(v: Boolean) { retrying = v; trackers[player]?.reconnecting = v }

        override fun onPlayerError(error: PlaybackException) {
            if (!isLive) return
            setRetrying(true)
            handler.removeCallbacks(retry)
            handler.postDelayed(retry, 1000L shl attempt.coerceAtMost(3))
            attempt++
        }

        override fun onEvents(p: Player, events: Player.Events) {
            if (p.playbackState == Player.STATE_READY) { attempt = 0; setRetrying(false) }
            onState(State(p.playbackState == Player.STATE_BUFFERING, retrying))
        }

        fun detach() {
            handler.removeCallbacks(retry)
            player.removeListener(this)
            setRetrying(false)
        }

        override fun close() = detach()
    }

    fun attach(player: Player, isLive: Boolean, onState: (State) -> Unit): AutoReconnect =
        AutoReconnect(player, isLive, onState).also { player.addListener(it) }

    /** Keeps the screen on while the player plays; closing it lets the screen sleep again. */
    fun keepAwake(view: View, player: Player): AutoCloseable {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { view.keepScreenOn = isPlaying }
        }
        view.keepScreenOn = player.isPlaying
        player.addListener(listener)
        return AutoCloseable { player.removeListener(listener); view.keepScreenOn = false }
    }

    /** "wifi", "ethernet", "cellular", "other" or "none". */
    @Suppress("DEPRECATION")
    fun networkType(ctx: Context): String =
        when ((ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.type) {
            null -> "none"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_ETHERNET -> "ethernet"
            ConnectivityManager.TYPE_MOBILE -> "cellular"
            else -> "other"
        }

    /** The counters of a player made by [build]; null for any other. */
    fun metrics(player: Player): Metrics? = trackers[player]?.let {
        Metrics(it.bandwidthKbps, it.ttffMs, it.rebufferCount, it.rebufferMs)
    }
}
