/*
 * Callable bound to a game; each invocation delegates to startNewGame on it.
 */
package com.sydetra.game

internal class RestartGame(private val game: SydeTraGame) : () -> Unit {
    /**
     * Same effect as StartGame: a touch here starts a new game.
     */
    override fun invoke() { game.startNewGame() }
}
