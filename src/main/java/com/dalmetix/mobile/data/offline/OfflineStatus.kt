/*
 * Serializable set of states that an offline download entry can report.
 */
package com.dalmetix.mobile.data.offline

import kotlinx.serialization.Serializable

@Serializable
enum class OfflineStatus { Queued, Preparing, Downloading, Ready, Failed }
