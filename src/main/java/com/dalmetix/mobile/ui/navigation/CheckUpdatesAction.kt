/*
 * Wraps checkForUpdatesManually as a no-argument function object, holding the coroutine scope,
 * preferences and three mutable UI states it needs. Each call passes the same held objects, so
 * callers can hand it to anything expecting a () -> Unit callback.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.data.local.PreferencesRepository
import kotlinx.coroutines.CoroutineScope

internal class CheckUpdatesAction(
    private val scope: CoroutineScope,
    private val aboutOpen: MutableState<Boolean>,
    private val updateNotice: MutableState<UpdateCheckNotice?>,
    private val prefs: PreferencesRepository,
    private val updateAvailable: MutableState<AppUpdate.Available?>,
) : () -> Unit {
    override fun invoke() {
        checkForUpdatesManually(scope, aboutOpen, updateNotice, prefs, updateAvailable)
    }
}
