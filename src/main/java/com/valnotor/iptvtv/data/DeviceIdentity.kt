package com.valnotor.iptvtv.data

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Identité de l'appareil : on lit le VRAI MAC des interfaces réseau, et s'il est inaccessible
 * on DÉRIVE un MAC déterministe depuis l'ANDROID_ID. L'ANDROID_ID est posé en propriété dédiée
 * quand il existe.
 */
data class DeviceIdentity(val mac: String?, val androidId: String?, val model: String) {
    /** Le MAC s'il est renseigné, sinon l'ANDROID_ID. */
    val key: String? get() = mac?.takeIf { it.isNotBlank() } ?: androidId?.takeIf { it.isNotBlank() }

    companion object {
        @Volatile private var cached: DeviceIdentity? = null

        fun get(ctx: Context): DeviceIdentity {
            // Fast path without the lock; the volatile field makes a published instance visible to
            // every thread.
            cached?.let { return it }
            synchronized(this) {
                // Checked again under the lock so simultaneous first calls build only one
                // identity.
                cached?.let { return it }
                // Blank IDs and the literal "null" count as absent.
                val aid = runCatching {
                    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                }.getOrNull()?.takeIf { it.isNotBlank() && it != "null" }
                val real = readMac()
                val ident = DeviceIdentity(
                    mac = real ?: deriveMac(aid),
                    androidId = aid,
                    model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                )
                // Cached even when mac is null, so it is never retried while the process lives.
                cached = ident
                return ident
            }
        }

        /** MAC réel via les interfaces réseau (best-effort). */
        private fun readMac(): String? = try {
            // Any exception yields null.
            java.net.NetworkInterface.getNetworkInterfaces()?.toList()
                ?.firstOrNull { it.name in listOf("eth0", "eth1", "wlan0") && (it.hardwareAddress?.size ?: 0) >= 6 }
                ?.hardwareAddress
                ?.joinToString(":") { "%02X".format(it) }
        } catch (_: Exception) { null }

        /** MAC local administré (bit U/L) dérivé d'une chaîne hex — stable pour une même source. */
        private fun deriveMac(androidId: String?): String? {
            val hex = androidId?.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }?.uppercase() ?: return null
            // Twelve hex digits fill six bytes; fewer means no MAC.
            if (hex.length < 12) return null
            // Clears the multicast and U/L bits, then sets U/L: first byte A1 becomes A2.
            val first = String.format("%02X", (hex.substring(0, 2).toInt(16) and 0xFC) or 0x02) // unicast + local
            val rest = hex.substring(2, 12)
            return first + ":" + rest.chunked(2).joinToString(":")
        }
    }
}
