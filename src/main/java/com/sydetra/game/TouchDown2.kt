package com.sydetra.game

internal class TouchDown2(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that only forwards to openBadges on the game.
     */
    override fun invoke() { game.openBadges() }
}
