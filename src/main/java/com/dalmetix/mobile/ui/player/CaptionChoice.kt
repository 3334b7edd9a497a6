package com.dalmetix.mobile.ui.player

/**
 * The subtitle picker's choices; the three are mutually exclusive.
 */
internal enum class CaptionChoice { Off, Stream, Search }
