package com.sydetra.game

import java.util.Comparator

// Сравнение троек по второму элементу в порядке убывания.

@Suppress("UNCHECKED_CAST")
class BadgeSecondDescending : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        // Swapping o1 and o2 sorts larger seconds first, and null seconds last.
        val t1 = o2 as Triple<*, *, *>
        val t2 = o1 as Triple<*, *, *>
        return compareValues(t1.second as Comparable<*>?, t2.second as Comparable<*>?)
    }
}
