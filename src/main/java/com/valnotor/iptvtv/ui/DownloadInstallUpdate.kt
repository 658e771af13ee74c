/*
 * Downloads the update APK, streaming progress into state.updateProgress, then launches the
 * installer; each failure reports its own localized message through onError and stops.
 */
package com.valnotor.iptvtv.ui

import android.content.Context
import com.valnotor.iptvtv.data.AppVersion
import com.valnotor.iptvtv.data.Updater

/** Downloads the APK then hands off to the installer. */
internal class DownloadInstallUpdate(
    private val ctx: Context,
    private val info: AppVersion,
    private val state: AppState,
    private val onError: (String) -> Unit,
) {
    suspend operator fun invoke() {
        val apk = Updater.download(ctx, info.apkUrl) { state.updateProgress = it }
        // Reset before the null check, so the progress display clears whether or not the download
        // succeeded.
        state.updateProgress = null
        if (apk == null) {
            onError(state.strings.errDownloadUpdate)
            return
        }
        if (!Updater.install(ctx, apk)) {
            onError(state.strings.errOpenInstaller)
        }
    }
}
