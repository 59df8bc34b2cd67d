/*
 * Orders values by the wrapped comparator, and only on a tie compares the two values again as
 * strings in natural order.
 */
package com.talredor.player

import kotlin.comparisons.compareValues

private class ThenByComparator<T : Any>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a as String, b as String)
}
