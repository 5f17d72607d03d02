/*
 * Implements () -> Unit over a stored game so it can serve as a callback.
 */
package com.sydetra.game

internal class HomeFromLeaderboard(private val game: SydeTraGame) : () -> Unit {
    /**
     * Same effect as HomeFromHowto: a touch here calls showHome.
     */
    override fun invoke() { game.showHome() }
}
