/*
 * Holds the app's color constants; Theme.kt feeds several of them into its dark Material color
 * scheme, and the rest stay outside it.
 */
package com.dalmetix.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each hex value is ARGB, so the leading FF makes every color fully opaque.
 */
val Background: Color = Color(0xFF000000)
val Surface: Color = Color(0xFF17171D)
val SurfaceElevated: Color = Color(0xFF2A2A2A) 
val OnSurface: Color = Color(0xFFF4F4F7) 
val OnSurfaceVariant: Color = Color(0xFF9B9BA8) 
val Accent: Color = Color(0xFFE11D48)
val SpinnerRed: Color = Color(0xFFE50914) 
val Gold: Color = Color(0xFFF5C518) 
val Error: Color = Color(0xFFFB7185) 
val Ghost: Color = Color(0xFF2F2F2F)
