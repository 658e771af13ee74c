package com.valnotor.iptvtv.ui

import com.valnotor.iptvtv.data.Backend
import com.valnotor.iptvtv.data.DeviceIdentity
import com.valnotor.iptvtv.data.NetDiagnosis

/**
 * Reports a network diagnosis verdict and its host to the backend.
 * Failures are ignored.
 */
suspend fun reportDiag(identity: DeviceIdentity, dx: NetDiagnosis) {
    runCatching {
        // The verdict is sent as its enum constant name, so renaming a constant changes the
        // reported value.
        Backend.reportDiag(
            id = identity,
            verdict = dx.verdict.name,
            host = dx.host,
            platform = "tv",
        )
    }
}
