/*
 * Builds the app's root composition. DalmetixApp reads once whether an API key is stored and shows
 * a splash until it knows. It then starts AppShell at the profile gate or at setup. AppShell owns
 * the UI state its children share: the active profile, the saved stream server id, and the About
 * and update dialog flags. It passes that state to the top bar, the tab bar or rail, the
 * navigation graph and the overlays drawn above everything. The helpers at the end change
 * navigation or profile state only through the controller and state holders passed to them.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalmetix.mobile.PlayerActivity
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.data.AppUpdate
import com.dalmetix.mobile.data.local.PreferencesRepository
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.WatchProfile
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.isWide
import com.dalmetix.mobile.ui.adaptive.rememberWidthSize
import com.dalmetix.mobile.ui.components.LogoSplash
import com.dalmetix.mobile.ui.components.NotificationsBell
import com.dalmetix.mobile.ui.screens.anime.AnimeScreen
import com.dalmetix.mobile.ui.screens.catalog.CatalogScreen
import com.dalmetix.mobile.ui.screens.details.DetailsScreen
import com.dalmetix.mobile.ui.screens.home.HomeScreen
import com.dalmetix.mobile.ui.screens.profile.ProfileGate
import com.dalmetix.mobile.ui.screens.profile.ProfileIconFace
import com.dalmetix.mobile.ui.screens.profile.ProfileLaunchOverlay
import com.dalmetix.mobile.ui.screens.search.SearchScreen
import com.dalmetix.mobile.ui.screens.setup.SetupScreen
import com.dalmetix.mobile.ui.screens.trailers.TrailersScreen
import com.dalmetix.mobile.ui.screens.watchlist.WatchlistScreen
import com.dalmetix.mobile.ui.theme.Background
import com.dalmetix.mobile.ui.theme.DalmetixTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's root: the setup and profile gates, the tabs (a bottom bar on compact widths, a rail
 * on wide ones), the top bar and every destination.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DalmetixApp() {
    // The container is reached through the context's dalmetixApp(); only its preferences are used
    // here, to choose the start destination.
    val container = LocalContext.current.dalmetixApp().appContainer
    val prefs = container.preferences
    DalmetixTheme {
        // The width class is computed once here and provided to everything below, so AppShell and
        // the screens read it from LocalWidthSizeClass.
        val widthSize = rememberWidthSize()
        CompositionLocalProvider(LocalWidthSizeClass provides widthSize) {
            // Without a key the app starts at Setup; the splash shows while the key is read.
            val hasKey by produceState<Boolean?>(null) { value = prefs.hasApiKey() }
            // hasKey starts as null, so the first frames show the splash until produceState sets
            // true or false from hasApiKey. AppShell is therefore created only after the read, and
            // its NavHost startDestination is fixed from then on.
            when (hasKey) {
                null -> LogoSplash(Modifier.fillMaxSize().background(Background))
                true -> AppShell(Destination.Profiles.route)
                false -> AppShell(Destination.Setup.route)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppShell(startRoute: String) {
    // Reads the same container as DalmetixApp and takes the width class from the provider
    // DalmetixApp sets up above.
    val container = LocalContext.current.dalmetixApp().appContainer
    val prefs = container.preferences
    val widthSize = LocalWidthSizeClass.current
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Collection starts from the cached profile, so the first frame already has one; kidsMode is
    // false whenever no profile is active.
    val activeProfile = prefs.activeProfileFlow.collectAsState(initial = prefs.activeProfileCached())
    val kidsMode = activeProfile.value?.isKids == true
    val entry by navController.currentBackStackEntryAsState()
    // currentRoute is the route pattern of the top back-stack entry, not a filled-in path, and is
    // empty before the graph has an entry; every top bar and tab check below compares against it.
    val currentRoute = entry?.destination?.route.orEmpty()
    // These holders are remembered here rather than inside a destination, so they survive
    // navigation; they are handed to the gate, the overlays, the dialogs and the action objects
    // below.
    val manageProfilesOnOpen = remember { mutableStateOf(false) }
    val switchingProfile = remember { mutableStateOf<WatchProfile?>(null) }
    val savedServerId = remember { mutableStateOf("") }
    val aboutOpen = remember { mutableStateOf(false) }
    // updateNotice is the About dialog's check result; a non-null updateAvailable is what makes
    // UpdateDialog appear at the end of AppShell.
    val updateNotice = remember { mutableStateOf<UpdateCheckNotice?>(null) }
    val updateAvailable = remember { mutableStateOf<AppUpdate.Available?>(null) }
    // The automatic check: at most once a day, and never for a snoozed version.
    LaunchedEffect(Unit) { updateAvailable.value = AppUpdate.checkIfDue(prefs) }
    // Remembered per controller, so the bar and the rail receive the same callback instance across
    // recompositions.
    val onSelect = remember(navController) { TopLevelSelector(navController) }
    // Pushes Details for the title's media and id onto the back stack; unlike a tab selection it
    // saves or restores nothing.
    val openDetails: (Title) -> Unit = { navController.navigate(Destination.Details.createRoute(it.media, it.id)) }
    val context = LocalContext.current
    // PlayerActivity is started outside the nav graph; savedServerId is read when the lambda runs,
    // so the latest reloaded value is passed, not the one present when play was built.
    val play: (Title, Int?, Int?) -> Unit = { title, season, episode ->
        context.startActivity(PlayerActivity.intent(context, title.media, title.id, season, episode, savedServerId.value))
    }
    // Tabs appear only on routes listed in TopLevelRoutes; wide then picks the rail beside the
    // Scaffold or the bottom bar, so exactly one of the two is drawn on those routes.
    val showTabs = currentRoute in TopLevelRoutes
    val wide = widthSize.isWide

    // The outer Box lets the overlays drawn after the Row (profile switch, About, update) cover
    // the whole screen, rail included.
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().background(Background)) {
            // The rail's header carries its own search button; it navigates to Search exactly like
            // the one in the tab top bar.
            if (showTabs && wide) {
                DalmetixNavRail(
                    currentRoute = currentRoute,
                    onSelect = onSelect,
                    header = {
                        IconButton(
                            onClick = { navController.navigate(Destination.Search.route) },
                            content = AppBarSlots.searchIcon,
                        )
                    },
                    kidsMode = kidsMode,
                )
            }
            // weight(1f) gives the Scaffold whatever width the rail leaves, or the full width when
            // no rail is drawn.
            Scaffold(
                modifier = Modifier.weight(1f),
                containerColor = Background,
                topBar = {
                    when {
                        // Branch order matters: Profiles is tested before showTabs, so it always
                        // gets the large wordmark bar. A route that matches no branch gets no top
                        // bar at all.
                        currentRoute == Destination.Profiles.route -> AppBarSlots.wordmarkTopBar()
                        // On tab routes the bar holds search, the notifications bell for the
                        // active profile (a null id when none is active) and the profile menu. The
                        // bell and the menu report through action objects built here with the
                        // shared state.
                        showTabs -> TopAppBar(
                            title = AppBarSlots.wordmarkSmall,
                            actions = {
                                IconButton(
                                    onClick = { navController.navigate(Destination.Search.route) },
                                    content = AppBarSlots.searchIcon,
                                )
                                NotificationsBell(
                                    repository = container.repository,
                                    profileId = activeProfile.value?.id,
                                    kidsMode = kidsMode,
                                    onOpenTitle = NotificationsTitleAction(navController),
                                )
                                ProfileMenu(
                                    prefs = prefs,
                                    activeProfile = activeProfile.value,
                                    onSelect = ProfileSelectAction(scope, switchingProfile, activeProfile, prefs),
                                    onManage = ManageProfilesAction(navController, manageProfilesOnOpen),
                                )
                            },
                            colors = TopAppBarDefaults.topAppBarColors(containerColor = Background),
                        )
                        // Search gets a bare bar whose back arrow pops to whichever screen opened
                        // it.
                        currentRoute == Destination.Search.route -> TopAppBar(
                            title = {},
                            navigationIcon = {
                                IconButton(onClick = { navController.popBackStack() }, content = AppBarSlots.backIcon)
                            },
                            colors = TopAppBarDefaults.topAppBarColors(containerColor = Background),
                        )
                    }
                },
                bottomBar = {
                    if (showTabs && !wide) DalmetixBottomNav(currentRoute, onSelect, kidsMode)
                },
            ) { padding ->
                NavHost(navController, startDestination = startRoute, modifier = Modifier.padding(padding)) {
                    // ProfileGate shares the manage flag with AppShell and opens About by setting
                    // aboutOpen, which AppShell draws above the graph.
                    composable(Destination.Profiles.route) {
                        ProfileGate(
                            preferences = prefs,
                            manageOnOpen = manageProfilesOnOpen,
                            onAbout = { aboutOpen.value = true },
                            onLaunched = {
                                navController.navigate(Destination.Home.route) {
                                    // inclusive removes the gate itself, so Home becomes the root
                                    // and Back from Home does not return to the profile gate.
                                    popUpTo(Destination.Profiles.route) { inclusive = true }
                                }
                            },
                        )
                    }
                    composable(Destination.Setup.route) {
                        SetupScreen(onConfigured = {
                            navController.navigate(Destination.Profiles.route) {
                                // Setup is popped the same way, so the stack goes Setup, then
                                // Profiles, then Home, each replacing the one before.
                                popUpTo(Destination.Setup.route) { inclusive = true }
                            }
                        })
                    }
                    composable(Destination.Home.route) {
                        // Each screen that can start playback reloads the server id whenever it
                        // enters composition, so a change saved since the last screen reaches the
                        // next play call.
                        LaunchedEffect(Unit) { ReloadServerIdEffect(prefs, savedServerId)() }
                        HomeScreen(
                            onTitleClick = openDetails,
                            onPlay = { title, season, episode -> play(title, season, episode) },
                            onNavigate = { route ->
                                if (route in TopLevelRoutes) navController.selectTopLevel(route) else navController.navigate(route)
                            },
                        )
                    }
                    composable(Destination.Search.route) {
                        // Search only opens details and starts no playback, so it does not reload
                        // the server id.
                        SearchScreen(onTitleClick = openDetails)
                    }
                    composable(Destination.Trailers.route) {
                        LaunchedEffect(Unit) { ReloadServerIdEffect(prefs, savedServerId)() }
                        // Trailers, the catalogs and Anime play without a season or episode; play
                        // passes both as null.
                        TrailersScreen(onPlay = { play(it, null, null) }, onMore = openDetails)
                    }
                    // Movies and TV are two destinations: tabs save and restore state per
                    // destination, so one catalog/{media} template would bring Movies back for TV.
                    listOf("movie", "tv").forEach { media ->
                        composable(Destination.Catalog.createRoute(media)) {
                            LaunchedEffect(Unit) { ReloadServerIdEffect(prefs, savedServerId)() }
                            CatalogScreen(
                                media = media,
                                onTitleClick = openDetails,
                                onPlay = { play(it, null, null) },
                            )
                        }
                    }
                    composable(Destination.Anime.route) {
                        LaunchedEffect(Unit) { ReloadServerIdEffect(prefs, savedServerId)() }
                        AnimeScreen(onTitleClick = openDetails, onPlay = { play(it, null, null) })
                    }
                    // Both arguments are declared with types, so the media string and the integer
                    // id in the Details path are parsed into the entry's arguments.
                    composable(
                        Destination.Details.route,
                        arguments = listOf(
                            navArgument(Destination.Details.ARG_MEDIA) { type = NavType.StringType },
                            navArgument(Destination.Details.ARG_ID) { type = NavType.IntType },
                        ),
                    ) {
                        LaunchedEffect(Unit) { ReloadServerIdEffect(prefs, savedServerId)() }
                        // preferredServerId is read from state on each recomposition, so
                        // DetailsScreen gets the reloaded id once the effect above finishes.
                        // onPlay's fourth argument is ignored; play takes the server from
                        // savedServerId.
                        DetailsScreen(
                            onBack = { navController.popBackStack() },
                            onPlay = { title, season, episode, _ -> play(title, season, episode) },
                            onTitleClick = openDetails,
                            preferredServerId = savedServerId.value,
                        )
                    }
                    composable(Destination.Watchlist.route) {
                        LaunchedEffect(Unit) { ReloadServerIdEffect(prefs, savedServerId)() }
                        // The watchlist builds the same Details route as openDetails. Offline
                        // playback uses a separate intent built from the item itself, not from a
                        // title, season and episode.
                        WatchlistScreen(
                            onTitleClick = { navController.navigate(Destination.Details.createRoute(it.media, it.id)) },
                            onPlayOffline = { context.startActivity(PlayerActivity.offlineIntent(context, it)) },
                        )
                    }
                }
            }
        }
        // The launch overlay covers the whole app until it calls onFinished, which clears
        // switchingProfile and removes it.
        switchingProfile.value?.let { profile ->
            ProfileLaunchOverlay(profile, onFinished = { switchingProfile.value = null })
        }
        if (aboutOpen.value) {
            // Dismissing About also clears the notice, so reopening it starts with no old result.
            AboutDialog(
                notice = updateNotice.value,
                onCheck = CheckUpdatesAction(scope, aboutOpen, updateNotice, prefs, updateAvailable),
                onDismiss = {
                    aboutOpen.value = false
                    updateNotice.value = null
                },
            )
        }
        // UpdateDialog shows for a build from either the automatic check or About's manual check;
        // the dialog's own snooze or install path sets updateAvailable back to null.
        updateAvailable.value?.let { UpdateDialog(it, prefs, updateAvailable) }
    }
}

/** The active profile's face; a tap lists the profiles to switch to and Manage profiles. */
@Composable
private fun ProfileMenu(
    prefs: PreferencesRepository,
    activeProfile: WatchProfile?,
    onSelect: (WatchProfile) -> Unit,
    onManage: () -> Unit,
) {
    // Profiles start as an empty list until the flow emits, so until then the menu lists only
    // Manage profiles.
    val profiles by prefs.profilesFlow.collectAsState(initial = emptyList())
    var open by remember { mutableStateOf(false) }
    Box(Modifier.padding(end = 8.dp)) {
        // Only the face opens the menu, so with no active profile nothing is drawn and the menu
        // cannot be opened.
        activeProfile?.let { ProfileIconFace(it, 32.dp, Modifier.clickable { open = true }) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Every profile is listed, the active one included; each item closes the menu before
            // calling onSelect.
            profiles.forEach { profile ->
                DropdownMenuItem(
                    text = { Text(profile.name) },
                    leadingIcon = { ProfileIconFace(profile, 24.dp) },
                    onClick = {
                        open = false
                        onSelect(profile)
                    },
                )
            }
            // Manage profiles always comes last, after the profiles.
            DropdownMenuItem(
                text = { Text("Manage profiles") },
                onClick = {
                    open = false
                    onManage()
                },
            )
        }
    }
}

/** Selects a top-level tab: one copy of each tab, its state saved and restored. */
internal fun NavHostController.selectTopLevel(route: String) {
    // Home is the root once the gate has popped itself, so popUpTo(Home) clears any tab above it
    // and saves that state. launchSingleTop prevents a second copy of a tab already on top.
    // restoreState brings back the state saved when the tab was last left, e.g. going Movies, then
    // TV, then Movies again restores Movies' saved state.
    navigate(route) {
        popUpTo(Destination.Home.route) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Opens the profile gate in manage mode, without launching the stored profile. */
internal fun manageProfiles(navController: NavHostController, manageProfilesOnOpen: MutableState<Boolean>) {
    // The flag is set before navigating so ProfileGate already sees it when it composes. Popping
    // up to the graph's id inclusively empties the back stack, tabs included, leaving only the
    // gate.
    manageProfilesOnOpen.value = true
    navController.navigate(Destination.Profiles.route) {
        popUpTo(navController.graph.id) { inclusive = true }
    }
}

/** Switches to [profile] from inside the app, behind the launch overlay. */
internal fun selectProfile(
    scope: CoroutineScope,
    switchingProfile: MutableState<WatchProfile?>,
    activeProfile: State<WatchProfile?>,
    prefs: PreferencesRepository,
    profile: WatchProfile,
) {
    // Choosing the profile that is already active does nothing: no overlay and no preference
    // write.
    if (profile.id == activeProfile.value?.id) return
    // The overlay appears at once, before the write launched on the next line has completed.
    switchingProfile.value = profile
    scope.launch { prefs.setActiveProfile(profile.id) }
}

/** Opens the details of a notification's title. */
internal fun openNotificationTitle(navController: NavHostController, type: String, tmdbId: Int) {
    // type becomes the media part of the Details route, alongside the title's id.
    navController.navigate(Destination.Details.createRoute(type, tmdbId))
}
