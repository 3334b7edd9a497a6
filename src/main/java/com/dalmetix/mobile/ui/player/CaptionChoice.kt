package com.dalmetix.mobile.ui.player

/**
 * Private to this file; the three choices are mutually exclusive.
 */
private enum class CaptionChoice { Off, Stream, Search }
