/*
 * Wraps composable content in MaterialTheme with a fixed dark color scheme, so descendants read
 * these colors through MaterialTheme.colorScheme.
 */
package com.dalmetix.mobile.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary and secondary both use Accent, and any role not set here keeps its darkColorScheme
 * default.
 */
private val DalmetixColorScheme: ColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Accent,
    tertiary = Gold,
    background = Background,
    onBackground = OnSurface,
    surface = Surface,
    onSurface = OnSurface,
    onSurfaceVariant = OnSurfaceVariant,
    error = Error,
)

@Composable
fun DalmetixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DalmetixColorScheme, content = content)
}
