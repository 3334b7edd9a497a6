/*
 * Renders the app's main tabs in two layouts from one shared six-entry list: a floating pill bar
 * laid out in a row and an 88 dp vertical rail with a caller-supplied header. Both drop the Anime
 * entry when kidsMode is true, highlight the entry whose route equals currentRoute, and report
 * taps only by passing that entry's route to onSelect. Neither keeps its own selection, so the
 * highlight moves only when the caller passes the new route back as currentRoute. Each tab fades
 * its tint over 180 ms, and the private palette and pill geometry at the end are shared by the
 * composables above.
 */
package com.dalmetix.mobile.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.outlined.Animation as AnimationOutlined
import androidx.compose.material.icons.outlined.BookmarkBorder as BookmarkBorderOutlined
import androidx.compose.material.icons.outlined.Home as HomeOutlined
import androidx.compose.material.icons.outlined.LiveTv as LiveTvOutlined
import androidx.compose.material.icons.outlined.Movie as MovieOutlined
import androidx.compose.material.icons.outlined.PlayCircle as PlayCircleOutlined
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmetix.mobile.ui.theme.Accent
import com.dalmetix.mobile.ui.theme.Background

/**
 * List order is tab order in both layouts, and each entry passes its filled icon before its
 * outlined one. Routes should stay distinct: with a duplicate, the bar highlights only the first
 * match (indexOfFirst), while the rail highlights every match.
 */
val dalmetixNavItems: List<DalmetixNavItem> = listOf(
    DalmetixNavItem(Destination.Home.route, "Home", Icons.Filled.Home, Icons.Outlined.HomeOutlined),
    DalmetixNavItem(Destination.Trailers.route, "Trailers", Icons.Filled.PlayCircle, Icons.Outlined.PlayCircleOutlined),
    DalmetixNavItem(Destination.Movies.route, "Movies", Icons.Filled.Movie, Icons.Outlined.MovieOutlined),
    DalmetixNavItem(Destination.Tv.route, "TV Shows", Icons.Filled.LiveTv, Icons.Outlined.LiveTvOutlined),
    DalmetixNavItem(Destination.Anime.route, "Anime", Icons.Filled.Animation, Icons.Outlined.AnimationOutlined),
    DalmetixNavItem(Destination.Watchlist.route, "Watchlist", Icons.Filled.Bookmark, Icons.Outlined.BookmarkBorderOutlined),
)

/**
 * Floating pill-shaped bottom navigation bar with icon-over-label tabs:
 *   - padded 16 dp from each side and 10 dp from the bottom, above the navigation bar insets
 *   - selected tab = white, unselected = light gray
 *   - the Anime tab is hidden in kids mode
 */
@Composable
fun DalmetixBottomNav(
    currentRoute: String,
    onSelect: (route: String) -> Unit,
    kidsMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Kids mode leaves five tabs. The selected index is found in this filtered list, so positions
    // shift; for example, Watchlist is index 5 normally and index 4 in kids mode.
    val items = if (kidsMode) {
        dalmetixNavItems.filter { it.route != Destination.Anime.route }
    } else {
        dalmetixNavItems
    }
    // Falls back to the first tab when the current route is not in the bar.
    val selectedIndex = items.indexOfFirst { it.route == currentRoute }.coerceAtLeast(0)

    // Inset padding comes before the fixed padding, so the 10 dp bottom gap is measured from the
    // top of the system navigation bar, not from the screen edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(NavigationBarDefaults.windowInsets)
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters: shadow before clip keeps the shadow from being cut off, and clip
        // before background and border keeps both inside the rounded outline. The 6 dp inner
        // padding keeps the end tabs off the curved ends.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(BarHeight)
                // Soft shadow underneath the pill so it visibly floats above the screen.
                .shadow(elevation = 18.dp, shape = PillShape, spotColor = Color.Black.copy(alpha = 0.55f))
                .clip(PillShape)
                .background(Pill)
                .border(1.dp, PillEdge, PillShape)
                .selectableGroup()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every tab has weight 1f, so the tabs split the pill's width (minus 12 dp of padding)
            // equally, one sixth each or one fifth in kids mode.
            items.forEachIndexed { index, item ->
                NavTab(
                    item = item,
                    selected = index == selectedIndex,
                    onClick = { onSelect(item.route) },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
    }
}

/**
 * Draws one bar tab as an icon above a single-line label, with both tinted by the same animated
 * color so they fade together.
 */
@Composable
private fun NavTab(
    item: DalmetixNavItem,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When selected flips, the animation retargets and runs 180 ms from the current color, so
    // quick repeated taps do not jump.
    val color by animateColorAsState(
        targetValue = if (selected) Selected else Inactive,
        animationSpec = tween(180),
        label = "nav-color",
    )
    // Remembered so the same interaction source survives recomposition and the ripple state is not
    // reset.
    val interaction = remember { MutableInteractionSource() }
    // selectable with Role.Tab reports the selected state to accessibility services inside the
    // parent's selectableGroup. The ripple is unbounded, but the Row's clip to PillShape still
    // cuts it at the pill outline.
    Column(
        modifier = modifier
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = ripple(bounded = false, color = Color.White.copy(alpha = 0.18f)),
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(top = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
            contentDescription = item.label,
            modifier = Modifier.size(24.dp),
            tint = color,
        )
        Spacer(Modifier.height(4.dp))
        // Font weight switches instantly on selection while the color fades over 180 ms.
        Text(
            text = item.label,
            color = color,
            fontSize = 9.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            // Labels stay on a single line and are ellipsized when too long.
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Unlike the bar, selection is a direct route comparison with no fallback, so when currentRoute
 * matches no entry, no rail tab is highlighted.
 */
@Composable
fun DalmetixNavRail(
    currentRoute: String,
    onSelect: (route: String) -> Unit,
    header: @Composable () -> Unit,
    kidsMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Same kids-mode rule as the bar, written separately, so a change to which tabs kids mode
    // hides must be made in both places.
    val items = if (kidsMode) dalmetixNavItems.filter { it.route != Destination.Anime.route } else dalmetixNavItems
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(88.dp)
            .background(Background)
            .padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        header()
        Spacer(Modifier.height(20.dp))
        // weight(1f) gives the tab list all the height left after the header and the 20 dp spacer.
        // Tabs stack from the top 4 dp apart, and the leftover space stays empty below them.
        Column(
            modifier = Modifier.weight(1f).selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            items.forEach { item ->
                RailTab(
                    item = item,
                    selected = currentRoute == item.route,
                    onClick = { onSelect(item.route) },
                )
            }
        }
    }
}

/**
 * Uses clickable instead of selectable, so unlike NavTab it exposes neither a selected state nor
 * the Tab role to accessibility services.
 */
@Composable
private fun RailTab(
    item: DalmetixNavItem,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected rail tabs take the theme Accent color instead of the white used by the bar.
    val color by animateColorAsState(
        targetValue = if (selected) Accent else Inactive,
        animationSpec = tween(180),
        label = "rail-color",
    )
    val interaction = remember { MutableInteractionSource() }
    // clickable comes before the 10 dp vertical padding, so the touch target and ripple include
    // the padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = false, color = Accent.copy(alpha = 0.28f)),
                onClick = onClick,
            )
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Active indicator bar on the left edge.
        if (selected) {
            // Declared before the Column, so it is drawn underneath it. It is vertically centred
            // on the left edge, 2.5 dp wide and 36 dp tall, and the 50 percent corner shape fully
            // rounds its ends.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(2.5.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Accent),
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                contentDescription = item.label,
                modifier = Modifier.size(24.dp),
                tint = color,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = item.label,
                color = color,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}


// Bar palette and pill geometry.
private val Inactive = Color(0xFFB8B8C4)
/**
 * Colors are ARGB: FF alpha is fully opaque.
 */
private val Selected = Color(0xFFFFFFFF)
/**
 * Alpha F2 (242 of 255) makes the pill about 95 percent opaque, so content behind it shows through
 * faintly.
 */
private val Pill = Color(0xF21A1A1D)
/**
 * Alpha 22 (34 of 255) gives a roughly 13 percent white hairline edge.
 */
private val PillEdge = Color(0x22FFFFFF)
/**
 * The height holds 8 dp top padding, a 24 dp icon, a 4 dp spacer, a 9 sp label and 6 dp bottom
 * padding.
 */
private val BarHeight = 62.dp
/**
 * Corners at 50 percent of the smaller side fully round the ends; at 62 dp height the radius is 31
 * dp.
 */
private val PillShape = RoundedCornerShape(50)
