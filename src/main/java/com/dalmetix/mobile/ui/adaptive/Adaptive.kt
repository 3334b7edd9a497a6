/*
 * Maps the current screen width in dp to one of three WidthSize classes and derives poster grid,
 * row item and padding sizes from it.
 */
package com.dalmetix.mobile.ui.adaptive

import android.content.Context
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Falls back to Compact where no provider sets a value.
 */
val LocalWidthSizeClass: ProvidableCompositionLocal<WidthSize> = compositionLocalOf { WidthSize.Compact }

/** Width class from the current configuration at the composition site (recomposes on resize). */
@Composable
@ReadOnlyComposable
fun rememberWidthSize(): WidthSize {
    val dp = LocalConfiguration.current.screenWidthDp
    // 599dp gives Compact, 600 to 839dp gives Medium, and 840dp or more gives Expanded.
    return when {
        dp < 600 -> WidthSize.Compact
        dp < 840 -> WidthSize.Medium
        else -> WidthSize.Expanded
    }
}

val WidthSize.isCompact: Boolean get() = this == WidthSize.Compact
/**
 * True for both Medium and Expanded.
 */
val WidthSize.isWide: Boolean get() = this != WidthSize.Compact

/** Adaptive poster grid cell size per width class. */
fun posterGridCells(width: WidthSize): GridCells = when (width) {
    WidthSize.Compact -> GridCells.Adaptive(118.dp)
    WidthSize.Medium -> GridCells.Adaptive(148.dp)
    WidthSize.Expanded -> GridCells.Adaptive(176.dp)
}

fun posterRowWidth(width: WidthSize): Dp = when (width) {
    WidthSize.Compact -> 132.dp
    WidthSize.Medium -> 152.dp
    WidthSize.Expanded -> 168.dp
}

fun continueRowWidth(width: WidthSize): Dp = when (width) {
    WidthSize.Compact -> 200.dp
    WidthSize.Medium -> 240.dp
    WidthSize.Expanded -> 280.dp
}

fun contentPadding(width: WidthSize): Dp = if (width.isCompact) 16.dp else 28.dp

/** True for tablet-class devices (smallest screen width of at least 600dp). */
val Context.isTabletDevice: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 600
