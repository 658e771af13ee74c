package com.valnotor.iptvtv.data

import android.content.Context
import android.content.Intent
import android.provider.Settings

object PrivateDns {
    /** The Private DNS hostname offered to viewers. */
    const val SUGGESTED_HOST = "one.one.one.one"
    /**
     * Open the device's Private DNS settings. We try progressively-less-specific screens.
     * Returns true if something opened.
     */
    fun openSettings(ctx: Context): Boolean {
        // Ordered from the most specific screen to the general settings, so the first one the
        // device can open wins.
        val candidates = listOf(
            "android.settings.PRIVATE_DNS_SETTINGS",
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS,                 // last-ditch
        )
        for (action in candidates) {
            // startActivity throws when no activity handles the action; that is caught and the
            // next candidate is tried.
            try {
                // NEW_TASK lets this start from a non-Activity context.
                ctx.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: Exception) {
                // try next
            }
        }
        // Reached only when every candidate threw.
        return false
    }
}
