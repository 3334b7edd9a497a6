/*
 * Checks DiceBear's pure helpers. These build PNG avatar URLs with a form-encoded seed, a size and
 * a list of background colours, and fall back to a default style, seed and size for blank input.
 * They also make seeds from display names and for the avatar picker.
 */
package com.dalmetix.mobile.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DiceBearTest {

    @Test
    fun buildsAvatarUrlsWithEncodedSeedAndFallbacks() {
        assertEquals(
            "https://api.dicebear.com/9.x/fun-emoji/png?seed=Ana+Lee&size=64&backgroundColor=b6e3f4,c0aede,d1d4f9,ffd5dc,ffdfbf",
            DiceBear.avatarUrl("Ana Lee", DiceBear.KIDS_STYLE, 64),
        )
        // A blank name with an empty style falls back to the lorelei style, the seed default and
        // size 128.
        val fallback = DiceBear.avatarUrl(" ", style = "")
        assertTrue(fallback, fallback.startsWith("https://api.dicebear.com/9.x/lorelei/png?seed=default&size=128&"))
    }

    @Test
    fun makesSeedsFromNamesAndForThePicker() {
        // Surrounding spaces are trimmed, the text is lower-cased, and each run of spaces and
        // symbols becomes one hyphen.
        assertEquals("mary-jane-2", DiceBear.defaultSeedFor("  Mary Jane #2"))
        assertEquals("you", DiceBear.defaultSeedFor(" "))
        // The included seed comes first, and the other three are distinct seeds of 10 characters
        // each.
        val seeds = DiceBear.pickerSeeds(4, include = "keep")
        assertEquals(4, seeds.size)
        assertEquals("keep", seeds[0])
        assertEquals(4, seeds.toSet().size)
        assertTrue(seeds.drop(1).all { it.length == 10 })
    }
}
