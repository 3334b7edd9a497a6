/*
 * Three width classes, from narrowest to widest, used by the adaptive sizing helpers.
 */
package com.dalmetix.mobile.ui.adaptive

enum class WidthSize { Compact, Medium, Expanded }
