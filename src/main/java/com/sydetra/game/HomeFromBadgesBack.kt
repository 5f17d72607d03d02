/*
 * Holds one SydeTraGame and, as a () -> Unit, forwards each call to it.
 */
package com.sydetra.game

internal class HomeFromBadgesBack(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch-up callback that calls showHome on the held game.
     */
    override fun invoke() { game.showHome() }
}
