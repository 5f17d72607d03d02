/*
 * Wraps a comparator and settles its ties by comparing the third elements of Triple inputs;
 * compareValues orders null before any value.
 */
package com.sydetra.game

import java.util.Comparator

// Тай-брейкер на третьем элементе тройки, если основной сравнитель вернул 0.

@Suppress("UNCHECKED_CAST")
class ThenByThird(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val cmp = comparator.compare(o1, o2)
        if (cmp != 0) return cmp
        // The casts run only on a tie, so non-Triple inputs fail here only when the wrapped
        // comparator returns 0.
        val t1 = o1 as Triple<*, *, *>
        val t2 = o2 as Triple<*, *, *>
        return compareValues(t1.third as Comparable<*>?, t2.third as Comparable<*>?)
    }
}
