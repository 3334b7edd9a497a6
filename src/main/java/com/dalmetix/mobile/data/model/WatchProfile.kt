package com.dalmetix.mobile.data.model

import com.dalmetix.mobile.data.DiceBear

/** Watch profile. */
data class WatchProfile(
    val id: String,
    val name: String,
    val color: Long,
    val avatarSeed: String = "",
    /** DiceBear avatar style; defaults to "lorelei". */
    val avatarStyle: String = "lorelei",
    val isKids: Boolean = false,
) {
    /**
     * DiceBear avatar URL, or null when the seed is blank. A blank style falls back to
     * fun-emoji for kids profiles and lorelei otherwise.
     */
    val avatarUrl: String? get() {
        // A blank seed means no avatar, so callers must handle null.
        val seed = avatarSeed.takeIf(String::isNotBlank) ?: return null
        // Only a blank style is replaced; any other style is passed through unchecked.
        val style = avatarStyle.ifBlank { if (isKids) "fun-emoji" else "lorelei" }
        return DiceBear.avatarUrl(seed, style)
    }
}
