package com.sydetra.game

internal class TouchUp2(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch-up callback with the same showHome effect as TouchUp1.
     */
    override fun invoke() { game.showHome() }
}
