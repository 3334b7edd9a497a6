package com.dalmetix.mobile.data

import java.net.URLEncoder
import java.util.UUID

object DiceBear {
    private const val VERSION = "9.x"

    /** Default avatar style. */
    const val DEFAULT_STYLE = "lorelei"

    /** Avatar style for kids profiles. */
    const val KIDS_STYLE = "fun-emoji"

    private const val BACKGROUNDS =
        "b6e3f4,c0aede,d1d4f9,ffd5dc,ffdfbf"

    /**
     * Build a DiceBear avatar PNG URL. [style] is the DiceBear style path
     * (e.g. "lorelei", "fun-emoji"); blank falls back to [DEFAULT_STYLE].
     */
    fun avatarUrl(
        seed: String,
        style: String = DEFAULT_STYLE,
        size: Int = 128,
    ): String {
        // A blank seed becomes "default", so the URL always carries a seed. URLEncoder turns
        // spaces into "+".
        val encoded = URLEncoder.encode(seed.ifBlank { "default" }, "UTF-8")
        val safeStyle = style.ifBlank { DEFAULT_STYLE }
        // The style goes into the path unencoded, so it must already be URL-safe.
        return "https://api.dicebear.com/$VERSION/$safeStyle/png?seed=$encoded&size=$size&backgroundColor=$BACKGROUNDS"
    }

    /**
     * A UUID string has 32 hex digits once the hyphens are removed, and the first 10 are kept.
     */
    fun randomSeed(): String =
        UUID.randomUUID().toString().replace("-", "").take(10)

    /** Default seed when creating a profile from a name. */
    fun defaultSeedFor(name: String): String =
        name.trim().ifBlank { "You" }.lowercase().replace(Regex("[^a-z0-9]+"), "-")

    /**
     * Generate [count] random avatar picker seeds. If [include] is non-blank
     * and not among them, it replaces the first seed.
     */
    fun pickerSeeds(count: Int = 8, include: String? = null): List<String> {
        // Count must not be negative. It must be at least 1 when include is given, or seeds[0] is
        // out of range.
        val seeds = MutableList(count) { randomSeed() }
        if (!include.isNullOrBlank() && seeds.none { it == include }) {
            seeds[0] = include
        }
        return seeds
    }
}
