/*
 * Calls AppUpdate.cancelDownload when the Compose effect returning it leaves composition or
 * restarts on a key change.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.dalmetix.mobile.data.AppUpdate

internal class CancelDownloadOnDispose : DisposableEffectResult {
    override fun dispose() {
        AppUpdate.cancelDownload()
    }
}
