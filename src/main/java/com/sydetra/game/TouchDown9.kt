package com.sydetra.game

internal class TouchDown9(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that calls showHome and changes nothing else.
     */
    override fun invoke() { game.showHome() }
}
