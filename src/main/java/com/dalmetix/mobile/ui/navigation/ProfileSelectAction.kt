/*
 * Binds selectProfile's coroutine scope, preferences repository and two profile state holders into
 * a (WatchProfile) -> Unit callback, so a picker need only supply the chosen profile.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.CoroutineScope

internal class ProfileSelectAction(
    private val scope: CoroutineScope,
    private val switchingProfile: MutableState<WatchProfile?>,
    private val activeProfile: State<WatchProfile?>,
    private val prefs: PreferencesRepository,
) : (WatchProfile) -> Unit {
    /**
     * activeProfile is held as read-only State, so switchingProfile is the only holder this action
     * can write.
     */
    override fun invoke(profile: WatchProfile) {
        selectProfile(scope, switchingProfile, activeProfile, prefs, profile)
    }
}
