/*
 * Lists the four audio states this type can take, with no data attached.
 */
package com.dalmetix.mobile.player

enum class AudioPresence {
    Present,
    Missing,
    Silent,
    Unknown,
}
