/*
 * Saves the editor's fields as a new profile or as changes to an existing one, chosen by the
 * creating flag; each path reloads the profile list only after the repository call succeeds.
 */
package com.dalmetix.mobile.ui.screens.profile

import androidx.compose.runtime.MutableState
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.WatchProfile
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveProfileEdit(
    preferences: PreferencesRepository,
    name: String,
    seed: String,
    style: String,
    editorProfile: WatchProfile?,
    creating: MutableState<Boolean>,
    scope: CoroutineScope,
    profiles: MutableState<List<WatchProfile>>,
    launching: MutableState<WatchProfile?>,
    editing: MutableState<WatchProfile?>,
    managing: MutableState<Boolean>,
) {
    if (creating.value) {
        // A null result ends the call before any state changes; otherwise the new profile is
        // launched at once.
        val created = preferences.createProfile(name, seed, style) ?: return
        refresh(scope, preferences, profiles)
        creating.value = false
        beginLaunch(scope, launching, preferences, created)
    } else {
        // Edit mode with no editor profile returns silently.
        val edited = editorProfile ?: return
        preferences.updateProfile(edited.id, name, seed, style) ?: return
        refresh(scope, preferences, profiles)
        editing.value = null
        managing.value = false
    }
}
