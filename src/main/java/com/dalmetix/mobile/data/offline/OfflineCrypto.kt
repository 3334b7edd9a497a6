/*
 * Serializable encryption settings: method (default AES-128), optional IV, sequence number,
 * prepended-IV flag.
 */
package com.dalmetix.mobile.data.offline

import kotlinx.serialization.Serializable

@Serializable
data class OfflineCrypto(
    val method: String = "AES-128",
    val iv: String? = null,
    val mediaSequence: Long = 0,
    val prependedIv: Boolean = false,
)
