/*
 * Zero-argument function object bound to one SydeTraGame; every invocation delegates to it.
 */
package com.sydetra.game

internal class HomeFromBadges(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch-up callback with the same showHome effect as HomeFromBadgesBack.
     */
    override fun invoke() { game.showHome() }
}
