/*
 * Implements the profile picker screen and its editor form. ProfileGate keeps all screen state in
 * remembered MutableState holders and hands those same holders to top-level helpers, which change
 * them from coroutines in the gate's own scope. When the gate first enters composition it loads
 * the profile list and then either enters manage mode or asks checkActiveProfile whether to
 * launch. The creating and editing flags swap the picker for ProfileEditor, and a non-null
 * launching value draws the launch overlay above whichever of the two is showing.
 */
package com.dalmetix.mobile.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dalmetix.mobile.data.DiceBear
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.WatchProfile
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.Background
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Who's watching": picks, creates, edits and deletes profiles. A stored active profile launches
 * straight away unless [manageOnOpen] is set, which opens the gate in manage mode instead.
 * [onLaunched] runs once the launch overlay has finished; [onAbout], when given, adds an About
 * button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileGate(
    preferences: PreferencesRepository,
    manageOnOpen: MutableState<Boolean>,
    onLaunched: () -> Unit,
    onAbout: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the composition, so work started by refresh, beginLaunch, save or
    // delete is cancelled once the gate leaves the screen.
    val scope = rememberCoroutineScope()
    // The list starts empty and stays empty until refresh's coroutine writes it, so the first
    // frames show only the add tile.
    val profiles = remember { mutableStateOf<List<WatchProfile>>(emptyList()) }
    val launching = remember { mutableStateOf<WatchProfile?>(null) }
    // Decides what a tap on a tile does: open that profile in the editor, or launch it.
    val managing = remember { mutableStateOf(false) }
    // If creating is true or editing holds a profile, the whole picker is replaced by the editor;
    // creating with a null editing value means a new profile.
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<WatchProfile?>(null) }

    // Keyed on Unit, so this runs once each time the gate enters composition, not on
    // recomposition. refresh only starts a coroutine and returns, so the list loads alongside the
    // branch below and not before it.
    LaunchedEffect(Unit) {
        refresh(scope, preferences, profiles)
        // The flag is cleared before manage mode is set, so it works once: the next time the gate
        // opens it takes the normal branch.
        if (manageOnOpen.value) {
            // Opened from the in-app switcher: stay on the gate, ready to manage.
            manageOnOpen.value = false
            managing.value = true
        } else {
            checkActiveProfile(preferences, scope, launching, managing, creating, editing)
        }
    }

    // Children of the Box are stacked in order, so the overlay declared last is drawn above the
    // editor or the picker.
    Box(modifier.fillMaxSize().background(Background)) {
        // Reading the state into a local lets the null check smart-cast, and the save and delete
        // lambdas keep this exact profile even if editing changes later.
        val editorProfile = editing.value
        if (creating.value || editorProfile != null) {
            // onDelete is null for a new profile and for a kids profile, so the editor shows no
            // Delete button for them and the kids profile can't be removed here.
            ProfileEditor(
                profile = editorProfile,
                onSave = { name, seed, style ->
                    scope.launch {
                        saveProfileEdit(
                            preferences, name, seed, style, editorProfile, creating, scope, profiles,
                            launching, editing, managing,
                        )
                    }
                },
                onDelete = editorProfile?.takeIf { !it.isKids }?.let { target ->
                    { scope.launch { deleteProfileAndRefresh(preferences, target, scope, profiles, editing) } }
                },
                onCancel = {
                    creating.value = false
                    editing.value = null
                },
            )
        } else {
            // The column scrolls when there are many tiles. Its spacing is centred vertically, so
            // content that fits sits in the middle of the screen.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (managing.value) "Manage profiles" else "Who's watching?",
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Each tile gets its own clickable that captures its profile, so a tap acts on
                    // that profile alone.
                    profiles.value.forEach { profile ->
                        ProfileTile(profile.name, Modifier.clickable {
                            if (managing.value) editing.value = profile
                            else beginLaunch(scope, launching, preferences, profile)
                        }) { ProfileIconFace(profile, 96.dp) }
                    }
                    // The add tile shows only while the count is below the limit. Once the list
                    // reaches MAX_PROFILES, creating is no longer offered.
                    if (profiles.value.size < PreferencesRepository.MAX_PROFILES) {
                        ProfileTile("Add profile", Modifier.clickable { creating.value = true }) {
                            // The icon has no description because the "Add profile" label under it
                            // already names the action.
                            Box(
                                Modifier.size(96.dp).clip(CircleShape).border(2.dp, Color.White.copy(alpha = 0.4f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Filled.Add, contentDescription = null, tint = Color.White) }
                        }
                    }
                }
                // Only the mode changes here. The button label stays the same and the heading
                // switches between its two texts.
                TextButton(
                    onClick = { managing.value = !managing.value },
                    content = ProfileGateLabels.manageProfiles,
                )
                // The About button appears only when the caller passed a handler.
                onAbout?.let { TextButton(onClick = it, content = ProfileGateLabels.about) }
            }
        }
        // The overlay stays as long as launching is non-null. Nothing in this file clears it;
        // onLaunched is passed straight through.
        launching.value?.let { profile ->
            ProfileLaunchOverlay(profile, onFinished = onLaunched)
        }
    }
}

@Composable
private fun ProfileTile(label: String, modifier: Modifier, face: @Composable () -> Unit) {
    // The caller's clickable comes before this padding, so the tap area includes the 4 dp border
    // as well as the face and label.
    Column(modifier.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        face()
        Spacer(Modifier.height(10.dp))
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/** Name and avatar form for a new profile ([profile] null) or an existing one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileEditor(
    profile: WatchProfile?,
    onSave: (name: String, seed: String, style: String) -> Unit,
    onDelete: (() -> Unit)?,
    onCancel: () -> Unit,
) {
    // These remember calls take no key, so the fields are filled from profile once, when the
    // editor enters composition.
    var name by remember { mutableStateOf(profile?.name.orEmpty()) }
    // The style can't be changed in the form: it stays as the profile's style, or the default for
    // a new profile, and goes to onSave unchanged.
    val style = profile?.avatarStyle ?: DiceBear.DEFAULT_STYLE
    // A new profile starts with an empty seed, so no avatar is outlined until one is tapped, and
    // saving without a tap passes the empty string on.
    var seed by remember { mutableStateOf(profile?.avatarSeed.orEmpty()) }
    // Passing the current seed keeps an existing profile's avatar among the choices.
    var seeds by remember { mutableStateOf(DiceBear.pickerSeeds(include = profile?.avatarSeed)) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (profile == null) "Add profile" else "Edit profile",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = ProfileGateLabels.name,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the candidate equal to seed gets the Accent border, which marks the current
            // choice.
            seeds.forEach { candidate ->
                AsyncImage(
                    DiceBear.avatarUrl(candidate, style),
                    contentDescription = "Avatar $candidate",
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.12f))
                        .border(2.dp, if (candidate == seed) Accent else Color.Transparent, CircleShape)
                        .clickable { seed = candidate },
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // A shuffle also keeps the chosen seed, so the selected avatar stays visible after new
        // candidates appear.
        TextButton(onClick = { seeds = DiceBear.pickerSeeds(include = seed) }, content = ProfileGateLabels.shuffleAvatars)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            onDelete?.let { TextButton(onClick = it, content = ProfileGateLabels.delete) }
            TextButton(onClick = onCancel, content = ProfileGateLabels.cancel)
            // The name is passed exactly as typed; this form does no trimming or empty check.
            TextButton(onClick = { onSave(name, seed, style) }, content = ProfileGateLabels.save)
        }
    }
}

/** Shows the launch overlay for [profile] and makes it the active profile. */
internal fun beginLaunch(
    scope: CoroutineScope,
    launching: MutableState<WatchProfile?>,
    preferences: PreferencesRepository,
    profile: WatchProfile,
) {
    // The overlay is set at once, before the write completes, so the tap shows a response without
    // waiting for storage.
    launching.value = profile
    scope.launch { preferences.setActiveProfile(profile.id) }
}

/** Reloads the profile list into [profiles]. */
internal fun refresh(
    scope: CoroutineScope,
    preferences: PreferencesRepository,
    profiles: MutableState<List<WatchProfile>>,
) {
    // This returns before the read completes, so a caller can't rely on profiles being current
    // right after the call.
    scope.launch { profiles.value = preferences.profiles() }
}
