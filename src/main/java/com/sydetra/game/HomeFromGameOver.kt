/*
 * Keeps only its game reference; each invocation navigates that game through showHome.
 */
package com.sydetra.game

internal class HomeFromGameOver(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback with no logic of its own beyond showHome.
     */
    override fun invoke() { game.showHome() }
}
