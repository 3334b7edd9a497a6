/*
 * Extends another logo comparator by breaking its ties on width, in ascending order.
 */
package com.dalmetix.mobile.data.repository

import com.dalmetix.mobile.data.remote.dto.LogoImageDto

import kotlin.comparisons.compareValues

internal class WidthTieBreakComparator(
    private val previous: Comparator<LogoImageDto>,
) : Comparator<LogoImageDto> {
    override fun compare(a: LogoImageDto, b: LogoImageDto): Int {
        val score = previous.compare(a, b)
        // Width decides only on a tie: equal scores with widths 500 and 800 put 500 first.
        return if (score != 0) score else compareValues(a.width, b.width)
    }
}
