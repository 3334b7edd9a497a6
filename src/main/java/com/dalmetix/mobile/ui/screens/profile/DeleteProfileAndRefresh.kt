/*
 * Deletes one profile through the repository, then reloads the profile list and closes the editor.
 */
package com.dalmetix.mobile.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteProfileAndRefresh(
    preferences: PreferencesRepository,
    target: WatchProfile,
    scope: CoroutineScope,
    profiles: MutableState<List<WatchProfile>>,
    editing: MutableState<WatchProfile?>,
) {
    // A false result stops here, leaving the list and the open editor unchanged.
    if (!preferences.deleteProfile(target.id)) return
    refresh(scope, preferences, profiles)
    editing.value = null
}
