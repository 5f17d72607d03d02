/*
 * Writes a fixed value into the held game's state property each time it is invoked.
 */
package com.sydetra.game

/**
 * Touch callback that switches the game state to LEADERBOARD.
 */
internal class OpenLeaderboard(private val game: SydeTraGame) : () -> Unit {
    override fun invoke() { game.state = SydeTraGame.St.LEADERBOARD }
}
