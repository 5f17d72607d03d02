/*
 * Wraps a SydeTraGame as () -> Unit, forwarding every invocation to startNewGame.
 */
package com.sydetra.game

internal class StartGame(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that starts a new game via startNewGame.
     */
    override fun invoke() { game.startNewGame() }
}
