package com.sydetra.game

/**
 * Маленький псевдослучайный генератор (LCG).
 * seed — любое Long; seed==0 автоматически меняется на значение по-умолчанию.
 */
class LCG(seed: Long) {
    private var s: Long = if (seed == 0L) -0x61c8864680b583ebL else seed

    fun next(): Long {
        // Overflow is intended, because Long arithmetic wraps modulo 2^64.
        s = s * 6364136223846793005L + 1442695040888963407L
        return s
    }

    /** Целочисленное значение 0..(n-1). */
    fun int(n: Int): Int {
        if (n <= 0) return 0
        // Shifting by 33 with ushr keeps 31 non-negative bits, so the result stays within 0..n-1.
        return ((next() ushr 33) % n).toInt()
    }
}
