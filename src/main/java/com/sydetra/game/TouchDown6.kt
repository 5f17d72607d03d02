package com.sydetra.game

internal class TouchDown6(private val game: SydeTraGame) : () -> Unit {
    /**
     * Same effect as TouchDown5: a touch here calls showHome.
     */
    override fun invoke() { game.showHome() }
}
