/*
 * Callable bound to a game; each invocation delegates to that game's openBadges.
 */
package com.sydetra.game

internal class OpenBadges(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that only forwards to openBadges on the game.
     */
    override fun invoke() { game.openBadges() }
}
