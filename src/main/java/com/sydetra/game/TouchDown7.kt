package com.sydetra.game

internal class TouchDown7(private val game: SydeTraGame) : () -> Unit {
    /**
     * Same effect as TouchDown4: a touch here starts a new game.
     */
    override fun invoke() { game.startNewGame() }
}
