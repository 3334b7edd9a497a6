/*
 * Reads the stored active profile and hands it to beginLaunch; when none is stored, it clears the
 * manage, create and edit states so no editor stays open.
 */
package com.dalmetix.mobile.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.CoroutineScope

internal suspend fun checkActiveProfile(
    preferences: PreferencesRepository,
    scope: CoroutineScope,
    launching: MutableState<WatchProfile?>,
    managing: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    editing: MutableState<WatchProfile?>,
) {
    val active = preferences.activeProfile()
    // Only the null branch resets the three editor states.
    if (active != null) beginLaunch(scope, launching, preferences, active)
    else { managing.value = false; creating.value = false; editing.value = null }
}
