/*
 * Renders the home feed from the view model's UI state. While loading it shows a splash screen. On
 * error it shows an error view whose retry calls loadRows. Otherwise it shows a vertical list: a
 * hero card, the continue-watching row and the category rows. Collecting uiState recomposes the
 * screen each time a new state is emitted. The screen never navigates or plays anything itself;
 * every click goes out through onTitleClick, onPlay or onNavigate with a route string such as
 * "catalog/tv".
 */
package com.dalmetix.mobile.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalmetix.mobile.data.model.Title
import com.dalmetix.mobile.data.model.playButtonLabel
import com.dalmetix.mobile.dalmetixApp
import com.dalmetix.mobile.ui.adaptive.LocalWidthSizeClass
import com.dalmetix.mobile.ui.adaptive.contentPadding
import com.dalmetix.mobile.ui.components.ErrorState
import com.dalmetix.mobile.ui.components.HeroCard
import com.dalmetix.mobile.ui.components.LogoSplash
import com.dalmetix.mobile.ui.components.SavedRow
import com.dalmetix.mobile.ui.components.TitleRow

/**
 * The default view model is built with a factory around the app container's repository, taken from
 * the current context's application; a caller can pass its own instance instead.
 */
@Composable
fun HomeScreen(
    onTitleClick: (Title) -> Unit,
    onPlay: (Title, Int, Int) -> Unit,
    onNavigate: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = viewModel(
        factory = HomeViewModel.factory(LocalContext.current.dalmetixApp().appContainer.repository),
    ),
) {
    val state by viewModel.uiState.collectAsState()
    // Horizontal padding depends on the window width class; in this list only the hero card uses
    // it.
    val sidePadding = contentPadding(LocalWidthSizeClass.current)

    // Loading is checked before error, so a state that has both flags set shows the splash.
    when {
        state.isLoading -> LogoSplash(modifier)
        state.error != null -> ErrorState(state.error ?: "Error", viewModel::loadRows, modifier)
        else -> LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // The hero item is left out entirely when the state has no hero.
            state.hero?.let { hero ->
                // Saved progress for the hero title, used to resume at the right episode
                val heroResume = state.continueWatching.firstOrNull {
                    // Matching on both media and id means an entry with the same id under another
                    // media type is not treated as progress for the hero.
                    it.media == hero.media && it.id == hero.id
                }
                item {
                    // Details can be null, for example before they have loaded; HeroCard gets
                    // whatever is present.
                    val details = state.heroDetails
                    // The label and the play action use the saved season and episode, or 1 and 1
                    // when there is no save. A save at season 2, episode 5 gives a label and
                    // playback for 2 and 5. A tap does nothing unless the title is released,
                    // judged from the loaded details' title if present, otherwise from the hero.
                    HeroCard(
                        title = hero,
                        details = details,
                        playLabel = playButtonLabel(
                            hero.media, heroResume?.season ?: 1, heroResume?.episode ?: 1,
                        ),
                        onPlay = {
                            val released = (state.heroDetails?.title ?: hero).isReleased
                            if (released) {
                                onPlay(hero, heroResume?.season ?: 1, heroResume?.episode ?: 1)
                            }
                        },
                        onMore = { onTitleClick(hero) },
                        modifier = Modifier.padding(horizontal = sidePadding),
                    )
                }
            }
            item {
                // Tapping a save builds a Title from the save's id, media, name, poster and year,
                // with the other fields empty, null or 0.0, so the same click handler serves every
                // row.
                SavedRow(
                    title = "Continue Watching",
                    saves = state.continueWatching,
                    onSaveClick = { save ->
                        onTitleClick(Title(save.id, save.media, save.name, "", save.posterUrl, null, 0.0, save.year))
                    },
                    leadingIcon = Icons.Outlined.Schedule,
                    accent = Color(0xFF60A5FA),
                    onAllClick = { onNavigate("watchlist") },
                )
            }
            // Kids mode shows four rows with kids headings but fills them from the same state
            // lists the regular rows use.
            if (state.kidsMode) {
                item { TitleRow("Kids movies", state.trendingMovies, onTitleClick, leadingIcon = Icons.Filled.LocalFireDepartment, onAllClick = { onNavigate("catalog/movie") }) }
                item { TitleRow("Kids TV", state.popularTv, onTitleClick, leadingIcon = Icons.Filled.Tv, accent = Color(0xFF60A5FA), onAllClick = { onNavigate("catalog/tv") }) }
                item { TitleRow("Popular for kids", state.popularMovies, onTitleClick) }
                item { TitleRow("Kids series", state.onTheAir, onTitleClick) }
            } else {
                // Only this row is drawn with rank numbers.
                item { TitleRow("Top 10 in the Philippines", state.topPhilippines, onTitleClick, ranked = true) }
                // Uses the heading from the state when it has one, otherwise a generic fallback.
                item { TitleRow(state.becauseYouWatchedHeading ?: "Because you watched", state.becauseYouWatched, onTitleClick) }
                item { TitleRow("Coming soon", state.comingSoon, onTitleClick, onAllClick = { onNavigate("catalog/movie") }) }
                item { TitleRow("Trending Movies", state.trendingMovies, onTitleClick, leadingIcon = Icons.Filled.LocalFireDepartment, onAllClick = { onNavigate("catalog/movie") }) }
                item { TitleRow("Popular TV Shows", state.popularTv, onTitleClick, leadingIcon = Icons.Filled.Tv, accent = Color(0xFF60A5FA), onAllClick = { onNavigate("catalog/tv") }) }
                item { TitleRow("Kdrama", state.kdrama, onTitleClick, onAllClick = { onNavigate("catalog/tv") }) }
                item { TitleRow("Anime", state.trendingAnime, onTitleClick, onAllClick = { onNavigate("anime") }) }
                item { TitleRow("Disney", state.disney, onTitleClick, onAllClick = { onNavigate("catalog/movie") }) }
                item { TitleRow("Popular movies", state.popularMovies, onTitleClick, onAllClick = { onNavigate("catalog/movie") }) }
                // Rows without onAllClick have no see-all action.
                item { TitleRow("Now in theaters", state.nowPlaying, onTitleClick) }
                item { TitleRow("Top rated", state.topRated, onTitleClick) }
                item { TitleRow("On the air", state.onTheAir, onTitleClick, onAllClick = { onNavigate("catalog/tv") }) }
            }
        }
    }
}
