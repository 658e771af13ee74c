package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.LicenseStatus

/**
 * Re-checks the licence. When the backend reports a usable state ("trial" or
 * "licensed"), switches to [Phase.LOADING] and reloads everything. Failures
 * of the status call are ignored.
 */
suspend fun AppState.recheckLicense(identity: DeviceIdentity) {
    // A failed or throwing status call leaves the stored licence and the phase unchanged.
    val s: LicenseStatus? = runCatching { Backend.licenseStatus(identity) }.getOrNull()
    if (s != null) {
        // The licence is stored for every state; only "trial" and "licensed" trigger a reload.
        license = s
        if (s.state == "trial" || s.state == "licensed") {
            phase = Phase.LOADING
            loadEverything()
        }
    }
}
