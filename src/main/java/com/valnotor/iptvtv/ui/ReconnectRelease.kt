/*
 * When the Compose effect is disposed, closes both resources: awake first, then reconnect.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.DisposableEffectResult

class ReconnectRelease(private val awake: AutoCloseable, private val reconnect: ResilientPlayer.AutoReconnect) : DisposableEffectResult {
    override fun dispose() {
        awake.close()
        reconnect.close()
    }
}
