package com.dalmetix.mobile

import com.dalmetix.mobile.data.model.SeasonInfo

import java.util.Comparator

/**
 * Sorts ascending by season number; any element that is not a SeasonInfo throws
 * ClassCastException.
 */
class EnsureEpisodeCatalogSeasonComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as SeasonInfo).number, (b as SeasonInfo).number)
}
