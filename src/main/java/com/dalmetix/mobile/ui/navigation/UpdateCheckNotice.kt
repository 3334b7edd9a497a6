/*
 * Values held by CheckUpdatesAction's updateNotice state, which can also be null.
 */
package com.dalmetix.mobile.ui.navigation

internal enum class UpdateCheckNotice { Checking, UpToDate, Failed }
