/*
 * Callable that writes HOWTO straight into the game's state property instead of calling a game
 * method.
 */
package com.sydetra.game

internal class OpenHowto(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that switches the game state to HOWTO.
     */
    override fun invoke() { game.state = SydeTraGame.St.HOWTO }
}
